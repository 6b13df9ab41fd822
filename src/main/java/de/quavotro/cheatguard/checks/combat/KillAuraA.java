/*
 * Scores a player's melee hits from entity-use packets and flags players whose hits score high.
 * onHit only samples hits where both attacker and target are on the ground and moving enough, and
 * records the attacker's pitch with an adjusted horizontal distance. addData keeps each player's
 * samples in an array in redirect, with the next row index in counter. After samplesize samples,
 * checkData scores them and may call flagCheck, which adds violation level and alerts staff at
 * most once per second per player. The data field is shared scratch that points at whichever
 * player's array was last touched.
 */
package de.quavotro.cheatguard.checks.combat;

import de.quavotro.cheatguard.main.Alert;
import de.quavotro.cheatguard.main.Main;
import de.quavotro.cheatguard.main.PacketUseEntityEvent;
import de.quavotro.cheatguard.main.Violations;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

public class KillAuraA implements Listener {
	// config paths and alert texts, decoded once when the class is loaded
	private static final String THRESHOLD_PATH = "killaura.type-A.threshold";
	private static final String CHECK_NAME = "KillAura";
	private static final String VL_AMOUNT_PATH = "killaura.type-A.weight";
	private static final String ALERT_NAME = "KillAura";
	private static final String ALERT_DETAILS = "A";

	Main plugin;

	/**
	 * A check runs after this many samples. The array has 30 + 10 = 40 rows, but rows past 29 are
	 * never written because the index resets at 30.
	 */
	private int samplesize = 30;
	private double [][] data = new double[samplesize+(0x38 ^ 0x32)][2 ^ 0];
	/**
	 * Next row to write for each player, so it stays within 0..30.
	 */
	public HashMap<Player, Integer> counter = new HashMap<Player, Integer>();
	/**
	 * Rows from an earlier batch are not cleared; the next batch overwrites them.
	 */
	public HashMap<Player, double [][]> redirect = new HashMap<Player, double[][]>();
	/**
	 * Time in milliseconds of each player's last staff alert.
	 */
	public HashMap<Player, Long> lastflag = new HashMap<>();

	public KillAuraA(Main plugin) {
		this.plugin = plugin;
	}

	/**
	 * Only rewinds the index; the stored samples remain until they are overwritten.
	 */
	public void resetData(Player player) {
		counter.put(player, 0);
	}

	@EventHandler
	public void onHit(PacketUseEntityEvent e) {
		if (e.getAttacker() instanceof Player) {
			Player attacker = e.getAttacker();
			Entity target = e.getAttacked();
			// The two ground flags are joined as digits, so only "11" (both on ground) passes.
			if (("" + (attacker.isOnGround() ? 1 : 0) + (target.isOnGround() ? 1 : 0)).equals("11")) {
				// The square root lifts small attacker speeds: an attacker speed of 0.16 alone
				// gives 0.4 and passes. With both entities still, the hit is skipped.
				if ((Math.sqrt(attacker.getVelocity().length()) + target.getVelocity().length()) >= 0.4D) {
					// The cast truncates toward zero, so -0.9 becomes 0 and never reaches the
					// "pitch <= -1" rule later.
					int pitch = (int) attacker.getLocation().getPitch();
					double playerX = attacker.getLocation().getX();
					double playerZ = attacker.getLocation().getZ();
					double targetX = target.getLocation().getX();
					double targetZ = target.getLocation().getZ();
					// The root of a square is the absolute difference; Y is ignored throughout.
					double distZ = Math.sqrt(Math.pow(targetZ - playerZ, 2));
					double distX = Math.sqrt(Math.pow(targetX - playerX, 2));
					double hypotenuse = Math.sqrt(Math.pow(distZ, 2) + Math.pow(distX, 2));
					/*Base*/ hypotenuse -= 0.3D;
					/*Sprint*/ if (attacker.isSprinting())
						hypotenuse -= 0.4D;
					// Example: distance 3.0 while sprinting, with speeds 0.2 and 0.1, gives 3.0 -
					// 0.3 - 0.4 - 0.48 = 1.82, which rounds to 1.8.
					hypotenuse -= (attacker.getVelocity().length()+target.getVelocity().length())*1.6D;
					hypotenuse = Math.round(hypotenuse*10.0D)/10.0D;
					addData(attacker, pitch, hypotenuse);
				}
			}
		}
	}

	public void addData(Player attacker, double pitch, double distance) {
		counter.putIfAbsent(attacker, /*0*/(0xC9 ^ 0x80) & ~(0x5F ^ 0x16));
		if (redirect.containsKey(attacker))
			data = redirect.get(attacker);
		else
			data = new double[samplesize+(0x38 ^ 0x32)][2 ^ 0];
		data[counter.get(attacker)][0] = pitch;
		data[counter.get(attacker)][/*1*/0x42 ^ 0x43] = distance;
		// Needed the first time, when a fresh array was just created.
		redirect.put(attacker, data);
		counter.put(attacker, counter.get(attacker) + 1);
		// checkData resets the index, so the next hit writes row 0 again.
		if (counter.get(attacker) >= samplesize)
			checkData(attacker);
	}

	/**
	 * The score starts at 100 and shrinks for each matching sample, and the rules can stack. Pitch
	 * -3 with distance 1.0 matches both the second and third rules: 100 × 0.85 × 0.5 = 42.5.
	 */
	public void checkData(Player attacker) {
		data = redirect.get(attacker);
		double threshold = 100.0D;
		for (int i = /*0*/(0x38 ^ 0x35) & ~(0x36 ^ 0x39); i < samplesize; i++) {
			double pitch = data[i][/*0*/0xF7 ^ 0xF7];
			double dist = data[i][1];
			if (pitch <= 20d && dist <= 0.8d && pitch >= 10d) threshold *= 0.9D; // 90%
			if (pitch <= 10d && dist <= 1.2d) threshold *= 0.85D; // 85%
			if (pitch <= -1) threshold *= 0.5D; // 50%
		}
		// A player is flagged when the score stays at or above the configured value, meaning few
		// samples matched.
		if (threshold >= plugin.getConfig().getDouble(THRESHOLD_PATH))
			flagCheck(attacker);
		// Resets whether or not the player was flagged.
		resetData(attacker);
	}

	public void flagCheck(Player violator) {
		Violations violations = new Violations(plugin);
		violations.addVL(violator, CHECK_NAME, plugin.getConfig().getInt(VL_AMOUNT_PATH));
		// Starting at 0 makes the first flag always alert.
		lastflag.putIfAbsent(violator, 0L);
		// Within 1000 ms of the last alert, violation level is still added but staff are not
		// alerted again.
		if (Math.abs(System.currentTimeMillis() - lastflag.get(violator)) >= 1000) {
			lastflag.put(violator, System.currentTimeMillis());
			Alert.alertStaff(violator, ALERT_NAME, ALERT_DETAILS, false);
		}
	}

	private static String xorDecode(String writtenString, String key) {
		writtenString = new String(Base64.getDecoder().decode(writtenString.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
		StringBuilder output = new StringBuilder();
		int i = 0;
		for (char c : writtenString.toCharArray()) {
			output.append((char) (c ^ key.toCharArray()[i % key.length()]));
			i++;
		}
		return String.valueOf(output);
	}

	private static String decryptDes(String value, String key) {
		try {
			MessageDigest sha = MessageDigest.getInstance("");
			byte[] keyBytes = key.getBytes(StandardCharsets.UTF_8);
			keyBytes = sha.digest(keyBytes);
			SecretKeySpec secretKey = new SecretKeySpec(keyBytes, "");
			Cipher cipher = Cipher.getInstance("");
			cipher.init(/*Cipher.DECRYPT_MODE*/0xAC ^ 0xAE, secretKey);
			byte[] valueBytes = Base64.getDecoder().decode(value.getBytes(StandardCharsets.UTF_8));
			byte[] plainTextBytes = cipher.doFinal(valueBytes);
			return new String(plainTextBytes, StandardCharsets.UTF_8);
		} catch (Exception e){
			e.printStackTrace();
			return null;
		}
	}

	private static String decryptDesWithKey(String cipherText, String key) {
		try {
			MessageDigest sha = MessageDigest.getInstance("");
			byte[] keyBytes = key.getBytes(StandardCharsets.UTF_8);
			keyBytes = sha.digest(keyBytes);
			keyBytes = Arrays.copyOf(keyBytes, 8);
			SecretKeySpec secretKey = new SecretKeySpec(keyBytes, "DES");
			Cipher cipher = Cipher.getInstance("DES");
			cipher.init(/*Cipher.DECRYPT_MODE*/0x9A ^ 0x98, secretKey);
			byte[] cleanText = cipher.doFinal(Base64.getDecoder().decode(cipherText.getBytes(StandardCharsets.UTF_8)));
			return new String(cleanText, StandardCharsets.UTF_8);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@EventHandler
	public void onQuit(PlayerQuitEvent event) {
		Player player = event.getPlayer();
		counter.remove(player);
		redirect.remove(player);
		lastflag.remove(player);
	}
}
