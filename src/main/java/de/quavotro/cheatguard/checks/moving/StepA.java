/*
 * Scores player moves for step-like rises and reports players whose suspicious rises are too
 * frequent compared with their ordinary horizontal movement. onMove keeps four per-player maps: a
 * count of ordinary moves, a count of suspicious rises, the time of the last flag and the last
 * seen Y. When the ratio crosses the limit, flagCheck records a violation through Violations and
 * alerts staff through Alert. The static block must finish before any event, because flagCheck
 * reads the decrypted strings. onQuit drops the player's entries from all four maps.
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

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class StepA
implements Listener {
	
	Main plugin;
	
	/**
	 * Filled by initConstants with 0, 1, 3, 50, 2, 4 and 8 at indices 0 to 6; both the event code
	 * and the decrypt helpers index into it.
	 */
	private static int[] constants;
	
	/**
	 * Counts moves whose horizontal distance is at least 0.1.
	 */
	public HashMap<Player, Integer> legit = new HashMap();
	/**
	 * Time in milliseconds of the player's last flag, shared by onMove and flagCheck.
	 */
	public HashMap<Player, Long> lastflag = new HashMap();
	public HashMap<Player, Double> lastY = new HashMap();
	private final double THRESHOLD = 25.0d;
	/**
	 * Counts suspicious rises.
	 */
	public HashMap<Player, Integer> failed = new HashMap();
	
	// Decrypted at class load: check name, config path and alert texts
	private static String[] strings;
	
	static {
		// Must run first, because initStrings sizes its array from constants[5] and the decrypt
		// helpers read constants[4] and constants[6].
		initConstants();
		initStrings();
	}

	public StepA(Main main){
		plugin = main;
	}
	
	private static int compareLongs(long lhs, long rhs) {
		return lhs < rhs ? -1 : (lhs == rhs ? 0 : 1);
	}
	
	/**
	 * Horizontal distance only, rounded to two decimals; for example dx 0.3 and dz 0.4 give 0.5.
	 */
	public double getDistance(Location o1, Location o2) {
		double x1 = o1.getX();
		double z1 = o1.getZ();
		double x2 = o2.getX();
		double z2 = o2.getZ();
		double z = Math.sqrt(Math.pow(z1 - z2, 2.0));
		double x = Math.sqrt(Math.pow(x2 - x1, 2.0));
		double distance = Math.sqrt(Math.pow(z, 2.0) + Math.pow(x, 2.0));
		distance = Math.round(distance * 100.0) / 100.0;
		return distance;
	}
	
	@EventHandler
	public void onMove(PlayerMoveEvent event) {
		
		Player p = event.getPlayer();
		
		Location from = event.getFrom();
		Location to = event.getTo();
		
		if (p.getGameMode().equals(GameMode.CREATIVE)) {
			return;
		}
		if (p.getGameMode().equals(GameMode.SPECTATOR)) {
			return;
		}
		if (p.isInsideVehicle()) {
			return;
		}
		
		// Only moves that start and end at whole-block heights are scored; a move from Y 64.5 just
		// refreshes lastY and returns.
		if (from.getY() % 1.0 != 0.0 || to.getY() % 1.0 != 0.0) {
			this.lastY.put(p, p.getLocation().getY());
			return;
		}
		
		// Both counters start at 0.
		this.failed.putIfAbsent(p, constants[0]);
		this.legit.putIfAbsent(p, constants[0]);
		
		Material block = null;
		float yaw = (p.getLocation().getYaw() % 360.0f + 360.0f) % 360.0f; // -90 faces east as 270 does
		// Yaw in 45 to 135 faces west, 135 to 225 north, 225 to 315 east and the rest south, so
		// the block checked is the one in front of the player.
		if (yaw >= 45.0f && yaw < 135.0f) {
			block = from.getBlock().getRelative(BlockFace.WEST).getType();
		} else if (yaw >= 135.0f && yaw < 225.0f) {
			block = from.getBlock().getRelative(BlockFace.NORTH).getType();
		} else if (yaw >= 225.0f && yaw < 315.0f) {
			block = from.getBlock().getRelative(BlockFace.EAST).getType();
		} else {
			block = from.getBlock().getRelative(BlockFace.SOUTH).getType();
		}
		// A vertical change of at least 0.8 beside a non-air block adds 1; because of the absolute
		// value, a drop also counts.
		if (block != Material.AIR && Math.abs(to.getY() - from.getY()) >= 0.8) {
			this.failed.put(p, this.failed.get(p) + constants[1]);
		}
		
		this.lastY.putIfAbsent(p, p.getLocation().getY());
		// A rise of 0.8 or more since the stored Y with at most 0.5 horizontal movement adds
		// another 1, so one move can add 2.
		if (p.getLocation().getY() - this.lastY.get(p) >= 0.8 && getDistance(from, to) <= 0.5) {
			this.failed.put(p, this.failed.get(p) + constants[1]);
		}
		this.lastY.put(p, p.getLocation().getY());
		
		if (getDistance(from, to) >= 0.1) {
			this.legit.put(p, this.legit.get(p) + constants[1]);
		}
		
		this.lastflag.putIfAbsent(p, 0L);
		
		// For example legit 40 and failed 3 give 13.3, which is at most 25, so the player is
		// flagged if 2000 ms have passed since the last flag; failed must be at least 3, so a zero
		// divisor never gets past this test.
		if ((double)this.legit.get(p) / (double)this.failed.get(p) <= 25.0 && this.failed.get(p) >= constants[2] && Math.abs(System.currentTimeMillis() - this.lastflag.get(p)) >= 2000) {
			
			this.flagCheck(p);
			this.lastflag.put(p, System.currentTimeMillis());
		}
		
		// After 50 counted moves both counters return to 0, so each ratio covers one such window.
		if (this.legit.get(p) >= constants[3]) {
			this.legit.put(p, constants[0]);
			this.failed.put(p, constants[0]);
		}
		
	}
	
	private static int compareLongsValues(long lhs, long rhs) {
		return lhs < rhs ? -1 : (lhs == rhs ? 0 : 1);
	}

	private static int compareDoubles(double lhs, double rhs) {
		return lhs > rhs ? 1 : (lhs == rhs ? 0 : -1);
	}

	private static int compareFloats(float lhs, float rhs) {
		return lhs < rhs ? -1 : (lhs == rhs ? 0 : 1);
	}

	private static boolean isAtLeast(int value, int threshold) {
		return value >= threshold;
	}

	/**
	 * Called from onMove only after its 2000 ms gate, so the 100 ms alert gate below also passes
	 * there; the last argument to alertStaff is false because constants[0] is 0.
	 */
	public void flagCheck(Player p) {
		Violations vl = new Violations(plugin);
		
		// The violation amount comes from the config at the path held in strings[1].
		vl.addVL(p, strings[constants[0]], plugin.getConfig().getInt(strings[constants[1]]));
		
		this.lastflag.putIfAbsent(p, 0L);
		
		if (Math.abs(System.currentTimeMillis() - this.lastflag.get(p)) >= 100) {
			this.lastflag.put(p, System.currentTimeMillis());
			Alert.alertStaff(p, strings[constants[4]], strings[constants[2]], constants[0] != 0);
		}
	}

	private static boolean isNonPositive(int value) {
		return value <= 0;
	}

	private static boolean isNonNegative(int value) {
		return value >= 0;
	}

	/**
	 * The DES key is the first 8 bytes of the MD5 of the key text; mode 2 is Cipher.DECRYPT_MODE;
	 * on any failure the trace is printed and null is returned.
	 */
	private static String decryptDes(String encrypted, String key) {
		try {
			SecretKeySpec keySpec = new SecretKeySpec(Arrays.copyOf(MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8)), constants[6]), "DES");
			Cipher instance = Cipher.getInstance("DES");
			instance.init(constants[4], keySpec);
			return new String(instance.doFinal(Base64.getDecoder().decode(encrypted.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
		} catch (Exception exception) {
			exception.printStackTrace();
			return null;
		}
	}

	private static void initConstants() {
		constants = new int[7];
		constants[0] = (0x6C ^ 0x2F) & ~(0x20 ^ 0x63);
		constants[1] = " ".length();
		constants[2] = "   ".length();
		constants[3] = 0 ^ 0x32;
		constants[4] = "  ".length();
		constants[5] = 0x73 ^ 0x77;
		constants[6] = 0x83 ^ 0x8B;
	}

	private static void initStrings() {
		// Four slots, from constants[5].
		strings = new String[constants[5]];
		strings[constants[0]] = decryptDes("j9XBkmVauLc=", "otYqa");
		strings[constants[1]] = decryptBlowfish("yD4yNHE2I3C8ze1nrtP8j1grx9/TQXbi", "NpvpV");
		strings[constants[4]] = decryptDes("wq0nZbeoU1I=", "mtxer");
		strings[constants[2]] = decryptDes("3QpacGyrgaY=", "FDcGd");
	}

	/**
	 * Unlike decryptDes, this uses the full 16-byte MD5 digest as the Blowfish key.
	 */
	private static String decryptBlowfish(String encrypted, String key) {
		try {
			SecretKeySpec keySpec = new SecretKeySpec(MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8)), "Blowfish");
			Cipher instance = Cipher.getInstance("Blowfish");
			instance.init(constants[4], keySpec);
			return new String(instance.doFinal(Base64.getDecoder().decode(encrypted.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
		} catch (Exception exception) {
			exception.printStackTrace();
			return null;
		}
	}

	private static int compareFloatsReversed(float lhs, float rhs) {
		return lhs > rhs ? 1 : (lhs == rhs ? 0 : -1);
	}

	private static boolean isNonZero(int value) {
		return value != 0;
	}

	private static boolean isNegative(int value) {
		return value < 0;
	}

	private static int compareDoublesReversed(double lhs, double rhs) {
		return lhs < rhs ? -1 : (lhs == rhs ? 0 : 1);
	}

	private static boolean isZero(int value) {
		return value == 0;
	}

	private static boolean isNotSame(Object lhs, Object rhs) {
		return lhs != rhs;
	}

	@EventHandler
	public void onQuit(PlayerQuitEvent event) {
		// Without this, the maps would keep each departed Player as a key.
		Player player = event.getPlayer();
		legit.remove(player);
		lastflag.remove(player);
		lastY.remove(player);
		failed.remove(player);
	}
}
