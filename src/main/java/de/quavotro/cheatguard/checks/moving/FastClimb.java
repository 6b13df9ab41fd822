/*
 * Detects players who climb ladders or vines faster than a configured limit and reports them. Each
 * move event passes through exemption checks, then updates a per-player count of consecutive fast
 * upward moves kept in backtoback. When that count reaches seven, flagCheck adds violation points
 * and alerts staff. The three per-player maps are keyed by Player and cleared on quit. The static
 * constants and string table supply the indices, config keys and check names, and must be built in
 * that order.
 */
package de.quavotro.cheatguard.checks.moving;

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

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.potion.PotionEffectType;

public class FastClimb implements Listener {

	Main plugin;

	/**
	 * Holds the time of the first tracked move per player; onMove ignores that player's moves for
	 * 2000 ms after it.
	 */
	public HashMap<Player, Long> lastdamage;
	/**
	 * Time of the last staff alert per player, used to limit alerts to one per 100 ms.
	 */
	public HashMap<Player, Long> lastflag = new HashMap<Player, Long>();
	/**
	 * Count of consecutive fast upward climbing moves, reset to zero by any other move and after
	 * each flag.
	 */
	public HashMap<Player, Integer> backtoback = new HashMap<Player, Integer>();

	public FastClimb(Main plugin) {
		this.lastdamage = new HashMap<Player, Long>();
		this.plugin = plugin;
	}

	@EventHandler
	public void onMove(PlayerMoveEvent e) {
		Player p = e.getPlayer();
		Location from = e.getFrom();
		Location to = e.getTo();

		if (p.getGameMode().equals(GameMode.CREATIVE))
			return;
		else if (p.getGameMode().equals(GameMode.SPECTATOR))
			return;
		else if (p.isFlying())
			return;
		else if (p.isInsideVehicle())
			return;
		// Levitation is only looked up on server versions that are not listed in the string table
		if (!Bukkit.getBukkitVersion().contains(stringTable[constants[0]])
				&& !Bukkit.getBukkitVersion().contains(stringTable[constants[1]])
				&& p.hasPotionEffect(PotionEffectType.LEVITATION))
			return;
		// The first tracked move stores the current time, so a newly seen player is exempt for the
		// next 2 seconds; this method does not update the entry again.
		this.lastdamage.putIfAbsent(p, System.currentTimeMillis());
		if (Math.abs(System.currentTimeMillis() - this.lastdamage.get(p)) <= 2000L)
			return;
		// Continues only when the block at the player's feet or the one directly above it (offset
		// 0, 1, 0) is a ladder or vine.
		if ((p.getLocation().getBlock().getType() != Material.LADDER)
				&& (p.getLocation().getBlock().getType() != Material.VINE)
				&& (p.getLocation().getBlock()
						.getRelative(constants[0], constants[1], constants[0]).getType() != Material.LADDER)
				&& (p.getLocation().getBlock()
						.getRelative(constants[0], constants[1], constants[0]).getType() != Material.VINE))
			return;
		this.backtoback.putIfAbsent(p, constants[0]);
		// A move counts as fast when it rises, the player is off the ground, and the rise exceeds
		// the fastclimb.max-speed config value; with a limit of 0.2, a rise from 64.0 to 64.3 adds
		// one.
		if ((from.getY() < to.getY()) && (p.isOnGround() == false)
				&& (to.getY() - from.getY() > this.plugin.getConfig().getDouble(stringTable[constants[2]]))) {
			this.backtoback.put(p, this.backtoback.get(p) + constants[1]);
		} else {
			this.backtoback.put(p, constants[0]);
		}
		// Seven fast moves in a row trigger a flag, and the counter then restarts at zero, so
		// continued fast climbing flags again every seven moves.
		if (this.backtoback.get(p) >= constants[3]) {
			this.flagCheck(p);
			this.backtoback.put(p, constants[0]);
		}

	}

	public void flagCheck(Player p) {
		Violations violations = new Violations(plugin);
		// Adds the fastclimb.weight config value to the player's violations under the name
		// FastClimb on every call, even when the alert below is held back.
		violations.addVL(p, stringTable[constants[4]], plugin.getConfig().getInt(stringTable[constants[5]]));
		this.lastflag.putIfAbsent(p, 0L);
		if (Math.abs(System.currentTimeMillis() - this.lastflag.get(p)) >= 100L) {
			this.lastflag.put(p, System.currentTimeMillis());
			// The last argument is false, since constants[0] is zero.
			Alert.alertStaff(p, stringTable[constants[6]], constants[0] != 0);
		}

	}

	/**
	 * Returns the horizontal distance between two locations, ignoring Y, rounded to two decimals;
	 * for an X difference of 3 and a Z difference of 4 it gives 5.0.
	 */
	public double getDistance(Location loc1, Location loc2) {
		double x1 = loc1.getX();
		double z1 = loc1.getZ();

		double x2 = loc2.getX();
		double z2 = loc2.getZ();

		double zAbs = Math.sqrt(Math.pow(z1 - z2, 2.0D));
		double xAbs = Math.sqrt(Math.pow(x2 - x1, 2.0D));
		double speed = Math.sqrt(Math.pow(zAbs, 2.0D) + Math.pow(xAbs, 2.0D));
		speed = Math.round(speed * 100.0D) / 100.0D;
		return speed;
	}

	private static int[] constants;
	private static String[] stringTable;

	static {
		// initConstants must run first, because the string table is sized and indexed through
		// constants.
		initConstants();
		initStringTable();
	}

	private static void initConstants() {
		constants = new int[9];
		constants[0] = 0;
		constants[1] = 1;
		constants[2] = 2;
		constants[3] = 7;
		constants[4] = 3;
		constants[5] = 4;
		constants[6] = 5;
		constants[7] = 6;
		constants[8] = 8;
	}

	private static void initStringTable() {
		// Size six covers indices 0 to 5; index 3 holds the violation name and index 5 the alert
		// name.
		stringTable = new String[constants[7]];
		stringTable[constants[0]] = "1.8";
		stringTable[constants[1]] = "1.7";
		stringTable[constants[2]] = "fastclimb.max-speed";
		stringTable[constants[4]] = "FastClimb";
		stringTable[constants[5]] = "fastclimb.weight";
		stringTable[constants[6]] = "FastClimb";
	}

	// Decrypts a Base64 string with a key derived from the digest of the given key text
	private static String decryptCipher(final String encoded, final String key) {
		try {
			final SecretKeySpec secretKeySpec = new SecretKeySpec(
					MessageDigest.getInstance("").digest(key.getBytes(StandardCharsets.UTF_8)), "");
			final Cipher instance = Cipher.getInstance("");
			instance.init(Cipher.DECRYPT_MODE, secretKeySpec);
			return new String(instance.doFinal(Base64.getDecoder().decode(encoded.getBytes(StandardCharsets.UTF_8))),
					StandardCharsets.UTF_8);
		}
		catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * Decrypts Base64 DES data with a key made of the first eight bytes of the digest of the key
	 * text; any exception is printed and null is returned.
	 */
	private static String decryptDes(final String encoded, final String key) {
		try {
			final SecretKeySpec secretKeySpec = new SecretKeySpec(
					Arrays.copyOf(MessageDigest.getInstance("").digest(key.getBytes(StandardCharsets.UTF_8)),
							constants[8]),
					"DES");
			final Cipher instance = Cipher.getInstance("DES");
			instance.init(Cipher.DECRYPT_MODE, secretKeySpec);
			return new String(instance.doFinal(Base64.getDecoder().decode(encoded.getBytes(StandardCharsets.UTF_8))),
					StandardCharsets.UTF_8);
		}
		catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	// Base64-decodes the input and XORs it with the repeating key
	private static String decodeXor(String encoded, final String key) {
		encoded = new String(Base64.getDecoder().decode(encoded.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
		final StringBuilder sb = new StringBuilder();
		final char[] keyChars = key.toCharArray();
		int n = 0;
		final char[] chars = encoded.toCharArray();
		for (int length = chars.length, i = 0; i < length; ++i) {
			// The key repeats by index modulo its length, so with a two-character key the fourth
			// character uses the key's second one; an empty key throws ArithmeticException on any
			// non-empty input.
			sb.append((char) (chars[i] ^ keyChars[n % keyChars.length]));
			++n;
		}
		return String.valueOf(sb);
	}

	@EventHandler
	public void onQuit(PlayerQuitEvent event) {
		Player player = event.getPlayer();
		lastdamage.remove(player);
		lastflag.remove(player);
		backtoback.remove(player);
	}
}
