/*
 * Sends cheat-detection messages to online staff and can also record them through Violations when
 * the config key "log-violations" is true. The static initializer first fills indexes with 0 to
 * 19, then fills strings with config keys, the permission node and colored message pieces. Every
 * strings[indexes[n]] is therefore just strings[n]. Both alertStaff overloads use the per-player
 * showAlerts toggle, which is filled on demand from the "alerts-default" config value.
 */
package de.quavotro.cheatguard.main;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class Alert {
	
	/**
	 * Holds each staff member's alert on/off choice. Alert itself only ever adds entries and never
	 * removes them.
	 */
	public static HashMap<Player, Boolean> showAlerts;
	private static String[] strings;
	private static int[] indexes;
	
	/**
	 * isTrue and isFalse take the ints that callers produce from booleans with "? 1 : 0".
	 */
	private static boolean isTrue(int value) {
		return value != 0;
	}
	
	// Base64-decodes the input and XORs it with the repeated key
	private static String decodeXor(String encoded, String keyText) {
		encoded = new String(Base64.getDecoder().decode(encoded.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
		StringBuilder result = new StringBuilder();
		char[] key = keyText.toCharArray();
		int k = indexes[0];
		char[] chars = encoded.toCharArray();
		int length = chars.length;
		
		for(int i = indexes[0]; lessThan(i, length); ++i) {
			char c = chars[i];
			result.append((char)(c ^ key[k % key.length]));
			++k;
		}
		
		return String.valueOf(result);
	}
	
	private static String decryptCipher(String encoded, String keyText) {
		try {
			SecretKeySpec keySpec = new SecretKeySpec(MessageDigest.getInstance("").digest(keyText.getBytes(StandardCharsets.UTF_8)), "");
			Cipher cipher = Cipher.getInstance("");
			cipher.init(indexes[2], keySpec);
			return new String(cipher.doFinal(Base64.getDecoder().decode(encoded.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	private static boolean lessThan(int a, int b) {
		return a < b;
	}
	
	/**
	 * The severe flag picks red (§c) or yellow (§e) text. For example, a player named Steve who
	 * fails check "Speed" with type "A" produces "[CheatGuard] Steve failed Speed (Type A)". A
	 * recipient needs alerts switched on and either the cheatguard.alerts permission or operator
	 * status.
	 */
	public static void alertStaff(Player p, String cheat, String type, boolean severe) {
		if(isTrue(Main.Instance.getConfig().getBoolean(strings[indexes[0]]) ? 1 : 0)) {
			Violations violations = new Violations(Main.Instance);
			violations.logCheck(p, cheat, type);
		}
		
		Iterator iterator = Bukkit.getOnlinePlayers().iterator();
		
		while(!isFalse(iterator.hasNext() ? 1 : 0)) {
			Player staff = (Player)iterator.next();
			// putIfAbsent keeps any toggle already stored, so the config default is read into the
			// map only on the first alert a staff member is checked for.
			showAlerts.putIfAbsent(staff, Main.Instance.getConfig().getBoolean(strings[indexes[1]]));
			if(isTrue(showAlerts.get(staff) ? 1 : 0) && (!isFalse(staff.hasPermission(strings[indexes[2]]) ? 1 : 0) || isTrue(staff.isOp() ? 1 : 0))) {
				if(isTrue(severe ? 1 : 0)) {
					staff.sendMessage((new StringBuilder(strings[indexes[3]])).append(p.getName()).append(strings[indexes[4]]).append(cheat).append(strings[indexes[5]]).append(type).append(strings[indexes[6]]).toString());
					// Skips the yellow message, so a severe alert is sent only once.
					continue;
				}
				
				staff.sendMessage((new StringBuilder(strings[indexes[7]])).append(p.getName()).append(strings[indexes[8]]).append(cheat).append(strings[indexes[9]]).append(type).append(strings[indexes[10]]).toString());
			}
		}
		
	}
	
	private static boolean isFalse(int value) {
		return value == 0;
	}
	
	/**
	 * This variant has no type argument and logs through the two-argument logCheck. Unlike the
	 * other overload, it checks only the permission and does not check operator status.
	 */
	public static void alertStaff(Player p, String cheat, boolean isWarn) {
		if(isTrue(Main.Instance.getConfig().getBoolean(strings[indexes[11]]) ? 1 : 0)) {
			Violations violations = new Violations(Main.Instance);
			violations.logCheck(p, cheat);
		}
		
		Iterator iterator = Bukkit.getOnlinePlayers().iterator();
		
		while(!isFalse(iterator.hasNext() ? 1 : 0)) {
			Player staff = (Player)iterator.next();
			showAlerts.putIfAbsent(staff, Main.Instance.getConfig().getBoolean(strings[indexes[12]]));
			if(isTrue(showAlerts.get(staff) ? 1 : 0) && isTrue(staff.hasPermission(strings[indexes[13]]) ? 1 : 0)) {
				// A warning gets a red line ending in " (warning)". Otherwise the yellow line
				// below is sent, with no text after the cheat name.
				if(isTrue(isWarn ? 1 : 0)) {
					staff.sendMessage((new StringBuilder(strings[indexes[14]])).append(p.getName()).append(strings[indexes[15]]).append(cheat).append(strings[indexes[16]]).toString());
					continue;
				}
				
				staff.sendMessage((new StringBuilder(strings[indexes[17]])).append(p.getName()).append(strings[indexes[18]]).append(cheat).toString());
			}
		}
		
	}
	
	private static void initStrings() {
		// indexes[19] is 19, which gives slots 0 to 18, exactly the ones filled below.
		strings = new String[indexes[19]];
		strings[indexes[0]] = "log-violations";
		strings[indexes[1]] = "alerts-default";
		strings[indexes[2]] = "cheatguard.alerts";
		strings[indexes[3]] = "§8[§cCheatGuard§8] §c";
		strings[indexes[4]] = " §7failed §c";
		strings[indexes[5]] = " §7(Type §c";
		strings[indexes[6]] = "§7)";
		strings[indexes[7]] = "§8[§cCheatGuard§8] §e";
		strings[indexes[8]] = " §7failed §e";
		strings[indexes[9]] = " §7(Type §e";
		strings[indexes[10]] = "§7)";
		strings[indexes[11]] = "log-violations";
		strings[indexes[12]] = "alerts-default";
		strings[indexes[13]] = "cheatguard.alerts";
		strings[indexes[14]] = "§8[§cCheatGuard§8] §c";
		strings[indexes[15]] = " §7failed §c";
		strings[indexes[16]] = " §c(warning)";
		strings[indexes[17]] = "§8[§cCheatGuard§8] §e";
		strings[indexes[18]] = " §7failed §e";
	}
	
	private static String decryptDes(String encoded, String keyText) {
		try {
			SecretKeySpec keySpec = new SecretKeySpec(Arrays.copyOf(MessageDigest.getInstance("").digest(keyText.getBytes(StandardCharsets.UTF_8)), indexes[8]), "DES");
			Cipher cipher = Cipher.getInstance("DES");
			cipher.init(indexes[2], keySpec);
			return new String(cipher.doFinal(Base64.getDecoder().decode(encoded.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	private static void initIndexes() {
		indexes = new int[20];
		indexes[0] = 0;
		indexes[1] = 1;
		indexes[2] = 2;
		indexes[3] = 3;
		indexes[4] = 4;
		indexes[5] = 5;
		indexes[6] = 6;
		indexes[7] = 7;
		indexes[8] = 8;
		indexes[9] = 9;
		indexes[10] = 10;
		indexes[11] = 11;
		indexes[12] = 12;
		indexes[13] = 13;
		indexes[14] = 14;
		indexes[15] = 15;
		indexes[16] = 16;
		indexes[17] = 17;
		indexes[18] = 18;
		indexes[19] = 19;
	}
	
	static {
		initIndexes();
		initStrings();
		showAlerts = new HashMap<>();
	}
}
