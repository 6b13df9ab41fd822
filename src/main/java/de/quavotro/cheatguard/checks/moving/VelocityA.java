/*
 * Flags players who seem to resist knockback: each hit on a player stores the hit time and the
 * player's velocity, and moves in the following 60 ms are compared against a point nudged along
 * that velocity. The damage handler fills lasthit and velocity, and the move handler reads them
 * and calls flagCheck, which adds violation weight and limits how often staff alerts go out. The
 * quit handler clears every Player-keyed map.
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
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

public class VelocityA implements Listener {
	
	Main plugin;
	
	public VelocityA(Main plugin) {
		this.plugin = plugin;
	}
	
	public boolean isNearWall(Location loc) {
		double interval = 0.3;
		for(double x = -interval; x <= interval; x+= interval) {
			for(double z = -interval; z <= interval; z+= interval) {
				if(loc.clone().getBlock().getType() != Material.AIR) return true;
				if(loc.clone().add(x, 0.5001, z).getBlock().getType() != Material.AIR) return true;
			}
		}
		return false;
	}
	
	/**
	 * Per-player state: lastflag holds the time of the last staff alert, lasthit the time of the
	 * last damage taken, and velocity the vector read at that damage.
	 */
	public HashMap<Player, Long> lastflag = new HashMap<>();
	public HashMap<Player, Long> lasthit = new HashMap<>();
	public HashMap<Player, Vector> velocity = new HashMap<>();
	/**
	 * Every call adds violation weight from the config key, but a staff alert goes out only if at
	 * least 100 ms have passed since the previous one; the default of 0 means a player's first
	 * flag always alerts.
	 */
	public void flagCheck(Player p) {
		new Violations(plugin).addVL(p, stringConstants[2], plugin.getConfig().getInt(stringConstants[3]));
		lastflag.putIfAbsent(p, 0L);
		if(Math.abs(System.currentTimeMillis() - lastflag.get(p)) >= 100) {
		    lastflag.put(p, System.currentTimeMillis());
		    Alert.alertStaff(p, stringConstants[4], stringConstants[5], true);
		}
	}
	
	@EventHandler
	public void onDamage(EntityDamageByEntityEvent e) {
		if(!(e.getEntity() instanceof Player))
			return;
		// Any entity damaging a player records the hit, and the velocity stored is whatever the
		// player reports when this handler runs.
		lasthit.put((Player)e.getEntity(), System.currentTimeMillis());
		velocity.put((Player) e.getEntity(), e.getEntity().getVelocity());
	}
	
	@EventHandler
	public void onMove(PlayerMoveEvent e) {
		final Player p = e.getPlayer();
		final Location from = e.getFrom();
		final Location to = e.getTo();
		
		if(p.getGameMode().equals(GameMode.CREATIVE) || p.getGameMode().equals(GameMode.SPECTATOR) || p.isInsideVehicle() || p.isFlying() || p.hasPotionEffect(PotionEffectType.SPEED))
			return;
		
		// intConstants[1] is 2, so this is the block two above the start position; anything other
		// than air there ends the check.
		Block above = from.getBlock().getRelative(intConstants[0], intConstants[1], intConstants[0]);
		if(above.getType() != Material.AIR)
			return;
		// Defaulting to 0 keeps players who were never hit outside the 60 ms window, so
		// velocity.get below is reached only after onDamage has stored a vector.
		lasthit.putIfAbsent(p, 0L);
		// only evaluate moves within 60 ms of the last hit
		if(System.currentTimeMillis() - lasthit.get(p) < 60) {
			// The horizontal move, rounded to two decimals and scaled by 1.3, is subtracted from
			// 0.40 to form the limit below.
			double expectedMove = getDistance(from, to);
			expectedMove *= 1.3;
			// The predicted point is the start moved 0.019 blocks along the direction of the
			// stored velocity; dist is the full 3D gap from the actual end to it.
			Location nextLocation = from.clone().add(velocity.get(p).normalize().multiply(0.019));
			double dist = to.distance(nextLocation);
			// Flags when dist sits under 0.40 minus expectedMove by at least 0.05. Example: a 0.10
			// horizontal move gives expectedMove 0.13 and a limit of 0.27; dist 0.20 is 0.07 under
			// it and flags, while dist 0.24 (gap 0.03) does not.
			if(dist <= 0.40d - expectedMove && Math.abs(dist - (0.40d - expectedMove)) >= 0.05) {
				// The player is shown the measured distance and the limit it fell under.
				p.sendMessage(String.valueOf(new StringBuilder(stringConstants[0]).append(dist).append(stringConstants[1]).append(0.40d - expectedMove)));
				flagCheck(p);
			}
		}
	}
	
	/**
	 * Horizontal x/z distance that ignores y; each sqrt(pow(d,2)) is just the absolute difference.
	 * Example: dx 0.3 and dz 0.4 give 0.5.
	 */
	public double getDistance(Location l1, Location l2) {
        double x1 = l1.getX();
        double z1 = l1.getZ();

        double x2 = l2.getX();
        double z2 = l2.getZ();

        final double zSqrt = Math.sqrt(Math.pow(z1 - z2, 2));
        final double xSqrt = Math.sqrt(Math.pow(x2 - x1, 2));

        double distance;

        distance = Math.sqrt(Math.pow(zSqrt, 2) + Math.pow(xSqrt, 2));
        // Math.round returns a long, so the cast to double before dividing keeps the fraction:
        // 0.4567 becomes 45.67, rounds to 46, and gives 0.46.
        distance = (double) Math.round(distance * 100) / 100;
        return distance;
    }
	
	private static int[] intConstants;
	static {
		decodeInt();
	}
	
	private static String[] stringConstants;

	static {
		decodeString();
	}

	/**
	 * Indices 0 and 1 frame the player message, 2 and 3 give the violation type and its config
	 * weight key, and 4 and 5 give the check name and type used in staff alerts.
	 */
	private static void decodeString() {
		stringConstants = new String[6];
		stringConstants[0] = "§8[§cCheatGuard§8] §7Velocity: moved §c";
		stringConstants[1] = "§7, expected more than §c";
		stringConstants[2] = "Velocity";
		stringConstants[3] = "velocity.type-A.weight";
		stringConstants[4] = "Velocity";
		stringConstants[5] = "A";
	}
	
	private static void decodeInt() {
		intConstants = new int[8];
		intConstants[0] = 0;
		intConstants[1] = "  ".length();
		intConstants[2] = 1 << 0;
		intConstants[3] = 1 << 1 | 1 << 0;
		intConstants[4] = 1 << 2;
		intConstants[5] = 1 << 2 | 1 << 0;
		intConstants[6] = 1 << 2 | 1 << 1;
		intConstants[7] = 1 << 3;
	}
	
	private static boolean isLessThan(int n0, int n1) {
		return n0 < n1;
	}
	
	private static String decryptAes(String strToDecrypt, String secret) {
	    try {
	        SecretKeySpec secretKey = new SecretKeySpec(MessageDigest.getInstance("").digest(secret.getBytes(StandardCharsets.UTF_8)), "");
	        Cipher cipher = Cipher.getInstance("");
	        cipher.init(intConstants[1], secretKey);
	        return new String(cipher.doFinal(Base64.getDecoder().decode(strToDecrypt.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	    return null;
	}
	
	private static String decodeXor(String encryptedMessage, String encryptionKey) {
		encryptedMessage = new String(Base64.getDecoder().decode(encryptedMessage.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
		StringBuilder decryptedMessage = new StringBuilder();
		char[] encryptionKeys = encryptionKey.toCharArray();
		int keyIndex = intConstants[0];
		final char[] charArray;
		final int length = (charArray = encryptedMessage.toCharArray()).length;
		int i = intConstants[0];
		while (isLessThan(i, length)) {
			final char encryptedChar = charArray[i];
			decryptedMessage.append((char)(encryptedChar ^ encryptionKeys[keyIndex % encryptionKeys.length]));
			++keyIndex;
			++i;
		}
		return String.valueOf(decryptedMessage);
	}
	
	private static String decryptDes(String strToDecrypt, String secret) 
    {
        try
        {
            SecretKeySpec secretKey = new SecretKeySpec(Arrays.copyOf(MessageDigest.getInstance("").digest(secret.getBytes(StandardCharsets.UTF_8)), intConstants[7]), "DES");
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(Cipher.DECRYPT_MODE, secretKey);
            return new String(cipher.doFinal(Base64.getDecoder().decode(strToDecrypt.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        } 
        catch (Exception e) 
        {
            e.printStackTrace();
        }
        return null;
    }

	@EventHandler
	public void onQuit(PlayerQuitEvent event) {
		Player player = event.getPlayer();
		// Removing the entries keeps the maps from holding players who have left; a returning
		// player starts again from the defaults.
		lastflag.remove(player);
		lasthit.remove(player);
		velocity.remove(player);
	}
}
