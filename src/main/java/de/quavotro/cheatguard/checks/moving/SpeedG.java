/*
 * Detects players who move horizontally faster than a walking or sprinting limit for many moves in
 * a row while staying near the ground with an unchanging vertical step. Each move event passes
 * several skip rules, updates per-player counters kept in maps keyed by Player, and calls
 * flagCheck once the over-limit streak is long enough. flagCheck may set the player back, adds
 * violation weight from the config, and sends staff alerts no more often than every 100 ms. The
 * static block must fill constants before strings, and onQuit drops every map entry for a leaving
 * player.
 */
package de.quavotro.cheatguard.checks.moving;

import de.quavotro.cheatguard.features.Canceling;
import de.quavotro.cheatguard.main.Alert;
import de.quavotro.cheatguard.main.Main;
import de.quavotro.cheatguard.main.Violations;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.potion.PotionEffectType;

public class SpeedG implements Listener {

	Main plugin;
	/**
	 * Consecutive moves that met every over-limit condition; any other checked move resets it to
	 * 0.
	 */
	public HashMap<Player, Integer> streak = new HashMap<>();
	/**
	 * Number of moves in a row whose absolute Y change stayed within 0.001 of the value stored in
	 * offset.
	 */
	public HashMap<Player, Integer> offsetstreak = new HashMap<>();
	public HashMap<Player, Double> offset = new HashMap<>();
	/**
	 * Time in milliseconds of the last staff alert, used only to throttle alerts; violation points
	 * are added on every flag.
	 */
	public HashMap<Player, Long> lastflag = new HashMap<>();
	public HashMap<Player, Boolean> lastground = new HashMap<>();
	
	static {
		// initStrings sizes its array from constants[8], so running it first would throw a
		// NullPointerException.
		initConstants();
		initStrings();
	}
	
	//Constructor
	public SpeedG(Main plugin) {
		this.plugin = plugin;
	}
	
	public void flagCheck(Player p) {
		// The setback happens only when the config option is true; violations and alerts follow
		// either way.
		if(plugin.getConfig().getBoolean(strings[0])) {
			Canceling.setBack(p);
		}
			
		Violations v = new Violations(plugin);
		v.addVL(p, strings[1], plugin.getConfig().getInt(strings[2]));
		// A first flag compares against 0, so the difference is huge and the alert is sent.
		lastflag.putIfAbsent(p, 0L);
		
		if(Math.abs(System.currentTimeMillis() - lastflag.get(p)) >= 100) {
			lastflag.put(p, System.currentTimeMillis());
			Alert.alertStaff(p, strings[3], strings[4], constants[0] != 0);
			
		}
	}
	
	@EventHandler
	public void onMove(PlayerMoveEvent e) {
		Player p = e.getPlayer();
		Location from = e.getFrom();
		Location to = e.getTo();
		
		//Checks
		if(isZero(p.getGameMode().equals(GameMode.CREATIVE) ? 1 : 0) && isZero(p.getGameMode().equals(GameMode.SPECTATOR) ? 1 : 0) && !isNonZero(p.isInsideVehicle() ? 1 : 0)
				&& isZero(p.isFlying() ? 1 : 0) && !isNonZero(p.hasPotionEffect(PotionEffectType.SPEED) ? 1 : 0)) {
			// Only players outside creative and spectator, not in a vehicle, not flying and
			// without Speed get here; a non-air block two above the start block skips the move, so
			// moves under a low ceiling are never checked.
			if(isNotSame(from.getBlock().getRelative(constants[0], constants[1], constants[0]).getType(), Material.AIR))
				return;
			//Moves on ice are not checked
			if(isSame(from.getBlock().getRelative(constants[0], constants[2], constants[0]).getType(), Material.PACKED_ICE) ||
					isSame(from.getBlock().getRelative(0, -1, 0).getType(), Material.ICE))
				return;
			
			//Skip vertical movement while both positions stand on a block
			if(isPositive(compareDoubles(Math.abs(from.getY() - to.getY()), 0.05)) && 
					(isZero(from.clone().subtract(0, 0.1, 0).getBlock().getType().equals(Material.AIR) ? 1 : 0)) && 
					isZero(to.clone().subtract(0, 0.1, 0).getBlock().getType().equals(Material.AIR) ? 1 : 0))
				return;
			
			//Maximum distance per move
			double maxDistance;
			// from.distance includes the Y change, so the limit applies to the full 3D step.
			maxDistance = isNonZero(p.isSprinting() ? 1 : 0) ? 0.4 : 0.3;
			
			// First-seen players start with not-on-ground, zero streaks and a stored Y step of
			// 0.0.
			lastground.putIfAbsent(p, constants[0] != 0);
			streak.putIfAbsent(p, constants[0]);
			offset.putIfAbsent(p, 0D);
			offsetstreak.putIfAbsent(p, constants[0]);
			
			//Check if the Y axis was the same for a while
			if(isPositive(compareDoubles(Math.abs((Math.abs(from.getY()-to.getY())) - offset.get(p)), 0.001))) {
				// Example: stored 0.0 and a Y change of 0.42 differ by more than 0.001, so 0.42 is
				// stored and the count restarts; a following 0.42 step adds 1.
				offset.put(p, Math.abs(from.getY() - to.getY()));
				offsetstreak.put(p, constants[0]);
			} else {
				offsetstreak.put(p, offsetstreak.get(p) + constants[3]);
			}
			
			// A move counts only if it is over the limit, it or the previous move started near
			// ground, and the Y step has been steady for at least constants[4] (10) moves.
			if(isPositive(compareDoubles(from.distance(to), maxDistance)) && 
					((!isZero(isNearGround(from) ? 1 : 0) || isNonZero(lastground.get(p) ? 1 : 0)) && 
							isAtLeast(offsetstreak.get(p), constants[4]))) {
				streak.put(p, streak.get(p) + constants[3]);
			} else {
				streak.put(p, constants[0]);
			}
			
			
			// At constants[5] (15) the player is flagged, and because the streak is not reset here
			// every further over-limit move flags again.
			if(isAtLeast(streak.get(p), constants[5])) {
				flagCheck(p);
			}
			// Stored after the checks so the next move's condition sees this move's ground state.
			lastground.put(p, isNearGround(from));
		}
	}
	public boolean isNearGround(Location loc) {
		// x and z take -0.3, 0.0 and 0.3, so nine points around the feet are probed.
		for(double x = -0.3; compareDoublesLess(x, 0.3) != 1; x += 0.3) {
			for(double z = -0.3; compareDoublesLess(z, 0.3) != 1; z += 0.3) {
				// Probes just over 0.1 below the position, so standing on any non-air block
				// counts.
				if(isNotSame(loc.clone().add(x, -0.1001, z).getBlock().getType(), Material.AIR)) {
					return constants[3] != 0;
				}
			}
		}
		
		return constants[0] != 0;
	}

	private static boolean isZero(int i) {
		return i == 0;
	}

	private static boolean isNonZero(int i) {
		return i != 0;
	}

	private static boolean isPositive(int i) {
		return i > 0;
	}

	private static boolean isAtLeast(int i, int i1) {
		return i >= i1;
	}

	private static boolean isLessThan(int i, int i1) {
		return i < i1;
	}

	private static boolean isSame(Object o, Object o1) {
		return o == o1;
	}

	private static boolean isNotSame(Object o, Object o1) {
		return o != o1;
	}

	//NaN compares as lower
	private static int compareDoubles(double d, double d1) {
		// Every comparison with NaN is false, so NaN returns -1 and never passes an isPositive
		// test.
		return d > d1 ? 1 : d == d1 ? 0 : -1;
	}

	//NaN compares as greater
	private static int compareDoublesLess(double d, double d1) {
		// NaN returns 1 here, which ends the isNearGround loops.
		return d < d1 ? -1 : d == d1 ? 0 : 1;
	}

private static String[] strings;
    
    //Decrypt method
    private static String decryptAes(String encryptedString, String password) {
        try {
            SecretKeySpec key = new SecretKeySpec(MessageDigest.getInstance("").digest(password.getBytes(StandardCharsets.UTF_8)), "");
            Cipher cipher = Cipher.getInstance("");
            cipher.init(constants[1], key);
            return new String(cipher.doFinal(Base64.getDecoder().decode(encryptedString.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    //XOR method
    private static String decodeXorString(String input, String key) {
        input = new String(Base64.getDecoder().decode(input.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);

        StringBuilder result = new StringBuilder();
        char[] keyChars = key.toCharArray();
        for (int i = constants[0], j = constants[0]; isLessThan(i, input.length()); i++) {
            char inputChar = input.charAt(i);
            result.append((char) (inputChar ^ keyChars[j % keyChars.length]));
            j++;

        }

        return String.valueOf(result);
    }

    private static int[] constants;

    private static void initStrings() {
        // constants[8] gives five slots, matching indices 0 to 4 filled below.
        strings = new String[constants[8]];

        strings[0] = "speed.cancel";
        strings[1] = "Speed";
        strings[2] = "speed.type-G.weight";
        strings[3] = "Speed";
        strings[4] = "G";
    }

    //This creates a list of constants
    private static void initConstants() {
    	constants = new int[9];
        constants[0] = 0; //Decimal 0 = 0
        constants[1] = 2; //Decimal 2 = 2
        constants[2] = -1; //Decimal -1 = -1
        constants[3] = 1;//Decimal 1 = 1
        constants[4] = 0x70 ^ 0x7a; //Decimal 10 = 10
        constants[5] = 0x99 ^ 0x96; //Decimal 15 = 15
        constants[6] = 0x21 ^ 0x22; //Decimal 3 = 3
        constants[7] = 0x50 ^ 0x54;//Decimal 4 = 4
        constants[8] = 0x89 ^ 0x8c; //Decimal 5 = 5
    }
    

	@EventHandler
	public void onQuit(PlayerQuitEvent event) {
		Player player = event.getPlayer();
		// Entries are removed so the maps hold no player after quit; a rejoining player starts
		// from the defaults again.
		streak.remove(player);
		offsetstreak.remove(player);
		offset.remove(player);
		lastflag.remove(player);
		lastground.remove(player);
	}
}
