/*
 * Flags a player whose arm-swing animation arrives no more than 5 ms after their last inventory
 * window click. onWindowClick stamps the click time in lastinv. onArmAnimation compares each swing
 * against that stamp and calls flagCheck, which raises the player's violation level by a
 * configured weight and alerts staff at most once per 200 ms per player. The static block fills
 * intConstants and then stringTable, whose size and slots come from intConstants, so both exist
 * before any instance method reads them.
 */
package de.quavotro.cheatguard.checks.combat;

import de.quavotro.cheatguard.main.Alert;
import de.quavotro.cheatguard.main.Main;
import de.quavotro.cheatguard.main.Violations;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bukkit.entity.Player;

public class KillAuraK {

	Main plugin;

	/**
	 * Last window-click time per player, in epoch milliseconds; written by onWindowClick and read
	 * by onArmAnimation.
	 */
	public HashMap<Player, Long> lastinv;

	public HashMap<Player, Long> lastflag = new HashMap<>();

	public KillAuraK(Main plugin) {

		lastinv = new HashMap<>();
		this.plugin = plugin;
	}

	public void onWindowClick(Player p) {

		lastinv.put(p, System.currentTimeMillis());

	}

	public void flagCheck(Player p) {

		Violations vl = new Violations(plugin);
		// Every call adds violation weight, read from the config key held in the string table,
		// even when the alert below is throttled.
		vl.addVL(p, stringTable[intConstants[0]], plugin.getConfig().getInt(stringTable[intConstants[1]]));

		// A missing entry becomes 0, so a player's first flag always passes the 200 ms gap and
		// alerts.
		lastflag.putIfAbsent(p, 0L);

		if (Math.abs(System.currentTimeMillis() - lastflag.get(p)) >= 200L) {
			lastflag.put(p, System.currentTimeMillis());
			// The last argument is true here, since intConstants[1] is the length of a one-space
			// string.
			Alert.alertStaff(p, stringTable[intConstants[2]], stringTable[intConstants[3]],
					intConstants[1] != 0);
		}
	}

	public void onArmAnimation(Player p) {

		lastinv.putIfAbsent(p, 0L);

		// Example: a click at 1000 ms and a swing at 1004 ms give 4, which flags, while a swing at
		// 1006 ms does not. With no click recorded, the 0 default makes the gap huge, so nothing
		// flags.
		if (System.currentTimeMillis() - lastinv.get(p) <= 5L) {
			flagCheck(p);
		}

	}

	private static int[] intConstants;

	private static void initIntConstants() {
		intConstants = new int[6];
		intConstants[0] = (0x18 ^ 0xf) & ~(0xc ^ 0x1b);
		intConstants[1] = " ".length();
		intConstants[2] = "  ".length();
		intConstants[3] = "   ".length();
		intConstants[4] = 0x9a ^ 0x9e;
		intConstants[5] = 0xb7 ^ 0xbf;
	}

	private static String[] stringTable;

	private static void initStringTable() {
		stringTable = new String[intConstants[4]];

		stringTable[intConstants[0]] = "KillAura";
		stringTable[intConstants[1]] = "killaura.type-K.weight";
		stringTable[intConstants[2]] = "KillAura";
		stringTable[intConstants[3]] = "K";

	}

	private static String decryptDes(String cipherText, String key) {
		try {
			MessageDigest md = MessageDigest.getInstance("");
			SecretKeySpec secretKey = new SecretKeySpec(
					Arrays.copyOf(md.digest(key.getBytes(StandardCharsets.UTF_8)), intConstants[5]), "DES");
			Cipher cipher = Cipher.getInstance("DES");
			cipher.init(intConstants[2], secretKey);
			return new String(cipher.doFinal(Base64.getDecoder().decode(cipherText.getBytes(StandardCharsets.UTF_8))),
					StandardCharsets.UTF_8);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private static String decryptAes(String cipherText, String key) {
		try {
			MessageDigest md = MessageDigest.getInstance("");
			SecretKeySpec secretKey = new SecretKeySpec(md.digest(key.getBytes(StandardCharsets.UTF_8)), "");
			Cipher cipher = Cipher.getInstance("");
			cipher.init(intConstants[2], secretKey);
			return new String(cipher.doFinal(Base64.getDecoder().decode(cipherText.getBytes(StandardCharsets.UTF_8))),
					StandardCharsets.UTF_8);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	static {
		// Order matters, because initStringTable sizes and indexes its array with intConstants.
		initIntConstants();
		initStringTable();
	}
}
