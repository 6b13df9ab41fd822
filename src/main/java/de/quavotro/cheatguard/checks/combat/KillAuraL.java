/*
 * Looks for arm swings that arrive within 5 ms of a block placement made while the player's line
 * of sight hits no block. onBlockPlace runs isLookingAtBlock and stamps lastblock only when the
 * ray finds nothing. onArmAnimationPacket counts each swing as failed if it follows such a stamp
 * within 5 ms, and as legit otherwise. Once enough swings are counted and legit swings fall below
 * 0.3 of failed ones, flagCheck adds violation weight and alerts staff, throttled to once per 200
 * ms per player.
 */
package de.quavotro.cheatguard.checks.combat;

import de.quavotro.cheatguard.main.Alert;
import de.quavotro.cheatguard.main.Main;
import de.quavotro.cheatguard.main.Violations;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

public class KillAuraL {

	Main plugin;

	public HashMap<Player, Long> lastflag = new HashMap<>(), lastblock = new HashMap<>();
	public HashMap<Player, Integer> failed, legit;

	public KillAuraL(Main plugin) {
		failed = new HashMap<>();
		legit = new HashMap<>();
		this.plugin = plugin;
	}

	public boolean isLookingAtBlock(Player player) {
		Location playerLocation = player.getEyeLocation();

		// Each step moves 0.3 blocks along the view direction, so the loop samples points out to
		// about 6 blocks from the eye.
		Vector direction = playerLocation.getDirection().normalize().multiply(0.3);

		double maxDistance = 6;
		for (double distance = 0; distance <= maxDistance; distance += 0.3) {
			// add moves playerLocation in place, so each iteration tests a point one step further
			// out.
			playerLocation.add(direction);

			Block targetBlock = playerLocation.getBlock();

			if (targetBlock.getType() != Material.AIR) {
				// Returns true on the first non-air block the ray reaches.
				return intConstants[0] != 0;
			}
		}

		return intConstants[3] != 0;
	}

	public void onArmAnimationPacket(final Player player) {
		lastblock.putIfAbsent(player, 0L);

		long sinceBlock = System.currentTimeMillis() - lastblock.get(player);

		// Counters start at one rather than zero, so the ratio below never divides by zero, and
		// each increment adds one.
		failed.putIfAbsent(player, intConstants[0]);
		legit.putIfAbsent(player, intConstants[0]);

		if (sinceBlock <= 5) {
			failed.put(player, failed.get(player) + intConstants[0]);
		} else {
			legit.put(player, legit.get(player) + intConstants[0]);
		}

		// Example: legit 2 and failed 9 give about 0.22, which is below 0.3, so the player is
		// flagged once the total reaches the threshold in intConstants[1].
		double ratio = (double) legit.get(player) / failed.get(player);

		if (legit.get(player) + failed.get(player) >= intConstants[1] && ratio < 0.3) {
			flagCheck(player);
		}

		// After intConstants[2] swings, both counters go back to the starting value of one, which
		// limits how many swings the ratio covers.
		if (legit.get(player) + failed.get(player) >= intConstants[2]) {
			legit.put(player, intConstants[0]);
			failed.put(player, intConstants[0]);
		}
	}

	public void onBlockPlace(Player player) {
		if (!isLookingAtBlock(player)) {
			// Only placements made with no block in sight are stamped, and other placements leave
			// the previous time in place.
			lastblock.put(player, System.currentTimeMillis());
		}
	}

	public void flagCheck(Player p) {

		Violations vl = new Violations(plugin);
		vl.addVL(p, stringTable[intConstants[3]], plugin.getConfig().getInt(stringTable[intConstants[0]]));

		lastflag.putIfAbsent(p, 0L);

		if (Math.abs(System.currentTimeMillis() - lastflag.get(p)) >= 200L) {
			lastflag.put(p, System.currentTimeMillis());
			Alert.alertStaff(p, stringTable[intConstants[4]], stringTable[intConstants[5]],
					intConstants[3] != 0);
		}
	}

	private static int[] intConstants;

	private static void initIntConstants() {
		intConstants = new int[7];
		intConstants[0] = " ".length();
		intConstants[1] = 66 + 133 - 50 + 53 ^ 67 + 77 - 135 + 183;
		intConstants[2] = 0xbd ^ 0xa3;
		intConstants[3] = (0x46 ^ 0x7b) & ~(0x38 ^ 5);
		intConstants[4] = "  ".length();
		intConstants[5] = "   ".length();
		intConstants[6] = 0xc0 ^ 0xc4;
	}

	private static String[] stringTable;

	private static void initStringTable() {
		stringTable = new String[intConstants[6]];

		stringTable[intConstants[3]] = "KillAura";
		stringTable[intConstants[0]] = "killaura.type-L.weight";
		stringTable[intConstants[4]] = "KillAura";
		stringTable[intConstants[5]] = "L";
	}

	private static String xorDecode(String cipherText, String key) {
		cipherText = new String(Base64.getDecoder().decode(cipherText.getBytes(StandardCharsets.UTF_8)),
				StandardCharsets.UTF_8);
		StringBuilder output = new StringBuilder();
		char[] keyChars = key.toCharArray();
		int j = (0x10 ^ 0x7) & ~(0x73 ^ 0x64);
		for (char c : cipherText.toCharArray()) {
			output.append((char) (c ^ keyChars[j % keyChars.length]));
			j++;
		}
		return String.valueOf(output);
	}

	private static String decryptAes(String cipherText, String key) {
		try {
			MessageDigest md = MessageDigest.getInstance("");
			SecretKeySpec secretKey = new SecretKeySpec(md.digest(key.getBytes(StandardCharsets.UTF_8)), "");
			Cipher cipher = Cipher.getInstance("");
			cipher.init(intConstants[4], secretKey);
			return new String(cipher.doFinal(Base64.getDecoder().decode(cipherText.getBytes(StandardCharsets.UTF_8))),
					StandardCharsets.UTF_8);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	static {
		// intConstants must be filled first, because initStringTable uses it for the array size
		// and the indices.
		initIntConstants();
		initStringTable();
	}
}
