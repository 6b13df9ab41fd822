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

public class StepB implements Listener {
	
	Main plugin;
	/**
	 * Keeps the plugin instance so flagCheck can read check settings from its config and hand it
	 * to Violations.
	 */
	public StepB(Main instance) {
		plugin = instance;
	}

    /**
     * Per-player count of failed heuristics within the current sample window; onMove can add
     * several failures for one move.
     */
    public HashMap < Player, Integer > failed = new HashMap < > ();
    /**
     * Per-player count of moves that reached the scoring stage, which is the denominator of the
     * failure ratio.
     */
    public HashMap < Player, Integer > overall = new HashMap < > ();
    /**
     * Per-player run length of consecutive moves whose speed and vertical gain disagreed by more
     * than 0.15.
     */
    public HashMap < Player, Integer > expect = new HashMap < > ();
    /**
     * Per-player run length of consecutive airborne moves matching the velocity text pattern with
     * a rise above 0.24.
     */
    public HashMap < Player, Integer > rewinside = new HashMap < > ();
    /**
     * Time in milliseconds of the last staff alert per player, used to limit alerts to one per 100
     * ms.
     */
    public HashMap < Player, Long > lastflag = new HashMap < > ();

	@EventHandler
	public void onMove(PlayerMoveEvent event) {
	// All maps are keyed by the Player object, so state lasts until onQuit removes it.
	Player player = event.getPlayer();
	Location from = event.getFrom();
	Location to = event.getTo();
	// only upward movement is checked
	if (from.getY() >= to.getY()) return;
	// Creative, spectator and vehicle movement is skipped before any state is touched, so those
	// moves never count toward the ratio.
	if (player.getGameMode().equals(GameMode.CREATIVE) || player.getGameMode().equals(GameMode.SPECTATOR) || player.isInsideVehicle()) return;
	double deltaY = to.getY() - from.getY();
	// block in front of the player, chosen by yaw
	Material type;
	// The double modulo maps any yaw into 0 to 360, for example 400 gives 40, which falls in the
	// south branch.
	float yaw = (player.getLocation().getYaw() % 360 + 360) % 360; // -90 faces east as 270 does
	if (yaw >= 45 && yaw < 135) {
		type = from.getBlock().getRelative(BlockFace.WEST).getType();
	} else if (yaw >= 135 && yaw < 225) {
		type = from.getBlock().getRelative(BlockFace.NORTH).getType();
	} else if (yaw >= 225 && yaw < 315) {
		type = from.getBlock().getRelative(BlockFace.EAST).getType();
	} else {
		type = from.getBlock().getRelative(BlockFace.SOUTH).getType();
	}
		// A move with air in front cannot be a step, so it returns before the counters are created
		// or updated.
		if(type == Material.AIR) return;
		failed.putIfAbsent(player, 0);
		overall.putIfAbsent(player, 0);
		// Each test below compares the decimal text of deltaY or of the velocity length against a
		// table entry with contains, so a value matches when that entry appears anywhere in its
		// printed digits, not only when the number is equal.
		if((Double.toString(deltaY).contains(strings[0]) || Double.toString(deltaY).contains(strings[1])) && !isNearStairs(to)) {
			failed.put(player, failed.get(player) + 1);
		}
		if(!player.isOnGround() && Double.toString(player.getVelocity().length()).contains(strings[2]) && Double.toString(deltaY).contains(strings[3])) {
			failed.put(player, failed.get(player) + 1);
		}
		if(Double.toString(player.getVelocity().length()).contains(strings[4]) && player.isOnGround() && !isNearStairs(to) && !isNearStairs(from)) {
			failed.put(player, failed.get(player) + 1);
		}
		if(Double.toString(player.getVelocity().length()).contains(strings[5]) && Double.toString(deltaY).contains(strings[6]) && !player.isOnGround() && !isNearStairs(to) && !isNearStairs(from)) {
			failed.put(player, failed.get(player) + 1);
		}
		// This test compares deltaY with exactly 1.0 using ==, so a rise such as 0.9999 does not
		// match.
		if(deltaY == 1.000 && player.isOnGround() && Double.toString(player.getVelocity().length()).contains(strings[7]) && !isNearStairs(to) && !isNearStairs(from)) {
			failed.put(player, failed.get(player) + 1);
		}	
		rewinside.putIfAbsent(player, 0);
		// A non-matching move resets the run to zero, so only consecutive matches build it up.
		if(Double.toString(player.getVelocity().length()).contains(strings[8]) && !player.isOnGround() && deltaY > 0.24 && !isNearStairs(to) && !isNearStairs(from)) {
			rewinside.put(player, rewinside.get(player) + 1);
		} else {
			rewinside.put(player, 0);
		}
		// Once the run reaches 3, this move and every further consecutive match add one failure.
		if(rewinside.get(player) >= 3) {
			failed.put(player, failed.get(player) + 1);
		}	
		expect.putIfAbsent(player, 0);
		// For example a velocity length of 0.08 with a rise of 0.6 differs by 0.52 and extends the
		// run, while a rise of exactly 0.5 is exempt.
		if(Math.abs(player.getVelocity().length() - deltaY) > 0.15 && deltaY != 0.5 && !isNearStairs(to) && !isNearStairs(from)) {
			expect.put(player, expect.get(player) + 1);
		} else {
			expect.put(player, 0);
		}
		// Needs a run of at least four consecutive mismatches before a failure is counted.
		if(expect.get(player) > 3) {
			failed.put(player, failed.get(player) + 1);
		}
		
		overall.put(player, overall.get(player) + 1);

		// For example 3 failures over 4 counted moves gives 0.75, which is compared against the
		// configured ratio threshold.
		double ratio = (double) failed.get(player) / overall.get(player);
		if(ratio >= plugin.getConfig().getDouble(strings[9])) flagCheck(player);
		// The window resets after the ratio is checked on the eleventh counted move, so both
		// counters start again from zero.
		if(overall.get(player) > 10) {
			overall.put(player, 0);
			failed.put(player, 0);
		}

	}
	
	/**
	 * Adds violation level with a configured weight on every call, but alerts staff at most once
	 * per 100 ms per player.
	 */
	public void flagCheck(Player player) {
		Violations violations = new Violations(plugin);
		violations.addVL(player, strings[20], plugin.getConfig().getInt(strings[21]));
		// Seeding with 0 makes the first flag always alert, since the current time is far more
		// than 100 ms past zero.
		lastflag.putIfAbsent(player, 0L);
		if(Math.abs(System.currentTimeMillis() - lastflag.get(player)) >= 100) {
			lastflag.put(player, System.currentTimeMillis());
			Alert.alertStaff(player, strings[22], strings[23], false);
		}	
	}
	
	/**
	 * Samples a 3 by 3 grid of horizontal offsets of -0.5, 0 and 0.5 around the location and
	 * returns true on the first block whose material name contains a table entry.
	 */
	public boolean isNearStairs(Location location) {
		for(double x = -0.5; x <= 0.5; x += 0.5) {
			for(double z = -0.5; z <= 0.5; z += 0.5) {

			// Offsets of -0.5001 reach into the block beneath the feet, and -0.1001 catches blocks
			// just below a surface such as a half block top.
			if(location.clone().add(x, -0.5001, z).getBlock().getType().name().contains(strings[10])) {
				return true;
			}
			if(location.clone().add(x, -0.5001, z).getBlock().getType().name().contains(strings[11])) {
				return true;
			}
			if(location.clone().add(x, -0.1001, z).getBlock().getType().name().contains(strings[12])) {
				return true;
			}
			if(location.clone().add(x, -0.1001, z).getBlock().getType().name().contains(strings[13])) {
				return true;
			}
			// This check and the other unshifted ones ignore x and z, so they test the same block
			// at every grid point.
			if(location.clone().getBlock().getType().name().contains(strings[14])) {
				return true;
			}
			if(location.clone().getBlock().getType().name().contains(strings[15])) {
				return true;
			}
			if(location.clone().getBlock().getType().name().contains(strings[16])) {
				return true;
			}
			if(location.clone().add(x, -0.5001, z).getBlock().getType().name().contains(strings[17])) {
				return true;
			}
			if(location.clone().getBlock().getType().name().contains(strings[18])) {
				return true;
			}
			if(location.clone().add(x, -0.5001, z).getBlock().getType().name().contains(strings[19])) {
				return true;
			}
		}}
		
		return false;
	}
	
    // constant table used as string indices and cipher parameters
    private static int[] constants;
    private static String[] strings;

    static {
        // initConstants must run first, because initStrings sizes the array and picks every index
        // from the constants table.
        initConstants();
        initStrings();
    }

    private static void initConstants() {
        constants = new int[25];
        constants[0] = (0 + 33 - -133 + 50 ^ 48 + 139 - 69 + 39) & (0x2c ^ 0x32 ^ (0x37 ^ 0x6c) ^ -" ".length());
        constants[1] = " ".length();
        constants[2] = "  ".length();
        constants[3] = "   ".length();
        constants[4] = 34 ^ 38;
        constants[5] = 42 ^ 47;
        constants[6] = 123 ^ 68 ^ (24 ^ 33);
        constants[7] = 145 + 115 - 106 + 2 ^ 8 + 114 - 55 + 88;
        constants[8] = 162 + 177 - 334 + 184 ^ 66 + 131 - 78 + 62;
        constants[9] = 144 + 26 - 136 + 151 ^ 37 + 46 - 27 + 120;
        constants[10] = 190 ^ 198 ^ (211 ^ 161);
        constants[11] = 156 ^ 151;
        constants[12] = 130 + 159 - 208 + 89 ^ 136 + 116 - 109 + 23;
        constants[13] = 92 ^ 81;
        constants[14] = 51 ^ 36 ^ (190 ^ 167);
        constants[15] = 211 ^ 157 ^ (224 ^ 161);
        constants[16] = 157 + 16 - 76 + 75 ^ 8 + 9 - -106 + 65;
        constants[17] = 122 ^ 107;
        constants[18] = 16 ^ 2;
        constants[19] = 88 ^ 4 ^ (67 ^ 12);
        constants[20] = 116 ^ 96;
        constants[21] = 166 ^ 155 ^ (58 ^ 18);
        constants[22] = 210 ^ 164 ^ (84 ^ 52);
        constants[23] = 149 ^ 130;
        constants[24] = 75 ^ 83;
    }

    private static void initStrings() {
        // The table size and each slot come from constants, so a change to either table must keep
        // the indices distinct and within the array length.
        strings = new String[constants[24]];
        strings[constants[0]] = "1.0";
        strings[constants[1]] = "1.5";
        strings[constants[2]] = "0.0784";
        strings[constants[3]] = "0.42";
        strings[constants[4]] = "0.0784";
        strings[constants[5]] = "0.0784";
        strings[constants[6]] = "0.33";
        strings[constants[7]] = "0.0784";
        strings[constants[8]] = "0.0784";
        strings[constants[9]] = "step.type-B.ratio";
        strings[constants[10]] = "STAIRS";
        strings[constants[11]] = "STEP";
        strings[constants[12]] = "STAIRS";
        strings[constants[13]] = "STEP";
        strings[constants[14]] = "STAIRS";
        strings[constants[15]] = "STEP";
        strings[constants[16]] = "SLAB";
        strings[constants[17]] = "SLAB";
        strings[constants[18]] = "SNOW";
        strings[constants[19]] = "SNOW";
        strings[constants[20]] = "Step";
        strings[constants[21]] = "step.type-B.weight";
        strings[constants[22]] = "Step";
        strings[constants[23]] = "B";
    }

    private static String decrypt(String encoded, String key) {
        try {
            SecretKeySpec keySpec = new SecretKeySpec(
                    MessageDigest.getInstance("").digest(key.getBytes(
                            StandardCharsets.UTF_8)),
                    "");
            Cipher cipher = Cipher.getInstance("");
            cipher.init(constants[2], keySpec);
            return new String(
                    cipher.doFinal(
                            Base64.getDecoder().decode(encoded.getBytes(StandardCharsets.UTF_8))),
                    StandardCharsets.UTF_8);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return null;
    }

    private static String decryptDes(String encoded, String key) {
        try {
            SecretKeySpec keySpec = new SecretKeySpec(
                    Arrays.copyOf(MessageDigest.getInstance("").digest(key.getBytes(
                            StandardCharsets.UTF_8)), constants[8]),
                    "DES");
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(constants[2], keySpec);
            return new String(
                    cipher.doFinal(
                            Base64.getDecoder().decode(encoded.getBytes(StandardCharsets.UTF_8))),
                    StandardCharsets.UTF_8);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return null;
    }

    private static String decodeXor(String encoded, String key) {
        // The input is Base64 decoded and read as UTF-8 text before the XOR loop.
        encoded = new String(
                Base64.getDecoder().decode(encoded.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
        StringBuilder builder = new StringBuilder();
        char[] keyChars = key.toCharArray();
        int keyIndex = constants[0];
        char[] chars = encoded.toCharArray();
        int length = chars.length;
        int i = constants[0];
        while (i < length) {
            char c = chars[i];
            // Each character is XORed with the key character at the running index modulo the key
            // length, so the key repeats across longer input.
            builder.append(
                    (char) (c ^ keyChars[keyIndex % keyChars.length]));
            "".length();
            ++keyIndex;
            ++i;
            "".length();
            if (null != null)
                return null;
        }
        return String.valueOf(builder);
    }

	/**
	 * Removing the player from every map on quit stops state from carrying over and keeps the maps
	 * from growing with departed players.
	 */
	@EventHandler
	public void onQuit(PlayerQuitEvent event) {
		Player player = event.getPlayer();
		failed.remove(player);
		overall.remove(player);
		expect.remove(player);
		rewinside.remove(player);
		lastflag.remove(player);
	}
}
