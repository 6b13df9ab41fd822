/*
 * Handles the "cheatguard" / "cg" command for players who hold "cheatguard.command". Its
 * subcommands report a target's ping with a good, fair or bad rating, start a click check, show
 * recorded play time, list violation levels, reload the config, and switch each player's alerts.
 * Every number and message is read from two static tables that the static initializer fills once:
 * first constants, then strings, which is sized and indexed through constants. onCommand turns
 * each boolean test into constants[1] or constants[0] (1 or 0) and checks that value with the
 * small comparison helpers.
 */
package de.quavotro.cheatguard.main;

import de.quavotro.cheatguard.features.CpsCheck;
import de.quavotro.cheatguard.features.Ping;
import de.quavotro.cheatguard.features.PlayTime;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class CheatCommand implements CommandExecutor {

	/**
	 * Keywords, the permission node and chat messages; it holds 46 slots, indexed 0 to 45 through
	 * constants.
	 */
	private static String[] strings;
	/**
	 * Most entries map a position to a string slot, but constants[5] = 100 and constants[9] = 250
	 * are ping limits in milliseconds, and constants[48] = 46 is the size of the strings table.
	 */
	private static int[] constants;
	Main plugin;

	public CheatCommand(Main plugin) {
		this.plugin = plugin;
	}

	// DES key is the first 8 bytes of the hashed key
	private static String decryptDes(String data, String key) {
	    try {
	        MessageDigest sha = MessageDigest.getInstance("");
	        SecretKeySpec desKey = new SecretKeySpec(Arrays.copyOf(sha.digest(key.getBytes(StandardCharsets.UTF_8)), 8), "DES");
	        Cipher cipher = Cipher.getInstance("DES");
	        cipher.init(Cipher.DECRYPT_MODE, desKey);
	        byte[] encryptedBytes = Base64.getDecoder().decode(data.getBytes(StandardCharsets.UTF_8));
	        return new String(cipher.doFinal(encryptedBytes), StandardCharsets.UTF_8);
	    } catch (Exception e) {
	        e.printStackTrace();
	        return null;
	    }
	}

	/**
	 * Same steps as decryptDes, but the whole digest becomes the key; any exception is printed and
	 * gives null.
	 */
	private static String decryptText(String data, String key) {
	    try {
	        MessageDigest sha = MessageDigest.getInstance("");
	        SecretKeySpec key2 = new SecretKeySpec(sha.digest(key.getBytes(StandardCharsets.UTF_8)), "");
	        Cipher cipher = Cipher.getInstance("");
	        cipher.init(Cipher.DECRYPT_MODE, key2);
	        byte[] encryptedBytes = Base64.getDecoder().decode(data.getBytes(StandardCharsets.UTF_8));
	        return new String(cipher.doFinal(encryptedBytes), StandardCharsets.UTF_8);
	    } catch (Exception e) {
	        e.printStackTrace();
	        return null;
	    }
	}

	/**
	 * XORs each Base64-decoded char with the password char at the running index modulo its length,
	 * starting at 0; with a 3-char password the fourth char uses pwChars[0] again. An empty
	 * password makes the modulo throw ArithmeticException.
	 */
	private static String decodeXorBase64(String text, String passw) {
	    String decoded = new String(Base64.getDecoder().decode(text.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
	    StringBuilder sb = new StringBuilder();
	    char[] pwChars = passw.toCharArray();
	    int pwIndex = constants[0];
	    for (char c : decoded.toCharArray()) {
	        sb.append((char) (c ^ pwChars[pwIndex%pwChars.length]));
	        pwIndex++;
	    }
	    return sb.toString();
	}

	@Override
	public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {

		// Continues only when the command name equals "cheatguard" or "cg", ignoring case;
		// otherwise it returns false.
		if(isZero(command.getName().equalsIgnoreCase(strings[constants[0]]) ? constants[1] : constants[0]) && isZero(command.getName().equalsIgnoreCase(strings[constants[1]]) ? constants[1] : constants[0]))
			return constants[0] != 0;

		// Senders without the permission get no message, only a false return.
		if(isZero(sender.hasPermission(strings[constants[2]]) ? constants[1] : constants[0]))
			return constants[0] != 0;

		// Later branches cast to Player and key alert state by Player, so console senders are
		// stopped here.
		if(isZero(sender instanceof Player ? constants[1] : constants[0])) {
			sender.sendMessage(strings[constants[3]]);
			return constants[0] != 0;
		}

		Player p = (Player) sender;

		// Exactly two arguments with "ping" first; args[1] is the target name, looked up again for
		// each use.
		if (isEqual(args.length, constants[2]) && isNonZero(args[constants[0]].equalsIgnoreCase(strings[constants[4]]) ? constants[1] : constants[0])) {
			// Bukkit.getPlayer gives null for a player who is not online, and null fails
			// instanceof, so this also acts as the null check.
			if (isNonZero(Bukkit.getPlayer(args[constants[1]]) instanceof Player ? constants[1] : constants[0])) {
				int ping = Ping.getPing(Bukkit.getPlayer(args[constants[1]]));
				// Ping below 100 is good, 100 to 249 is fair, 250 or more is bad; for example 180
				// fails the first test, passes the second and is reported as fair.
				if (isLessThan(ping, constants[5])) {
					p.sendMessage((strings[constants[6]]
							+ Bukkit.getPlayer(args[constants[1]]).getName() + strings[constants[7]]
							+ ping + strings[constants[8]]));
				} else if (isLessThan(ping, constants[9])) {
					p.sendMessage(strings[constants[10]]
							+ Bukkit.getPlayer(args[constants[1]]).getName()
							+ strings[constants[11]] + ping + strings[constants[12]]);
				} else {
					p.sendMessage(strings[constants[13]]
							+ Bukkit.getPlayer(args[constants[1]]).getName()
							+ strings[constants[14]] +  ping + strings[constants[15]]);
				}
			} else {
				p.sendMessage(strings[constants[16]]);
			}

		} else if (isEqual(args.length, constants[2]) && isNonZero(args[constants[0]].equalsIgnoreCase(strings[constants[17]]) ? constants[1] : constants[0])) {
			if (isNonZero(Bukkit.getPlayer(args[constants[1]]) instanceof Player ? constants[1] : constants[0])) {
				// The command sender is passed first and the target second.
				CpsCheck.startCheck(p,
						Bukkit.getPlayer(args[constants[1]]));
			} else {
				p.sendMessage(strings[constants[18]]);
			}

		} else if (isEqual(args.length, constants[2]) && isNonZero(args[constants[0]].equalsIgnoreCase(strings[constants[19]]) ? constants[1] : constants[0])) {
			if (isNonZero(Bukkit.getPlayer(args[constants[1]]) instanceof Player ? constants[1] : constants[0])) {
				// A time is shown only for players with an entry in PlayTime.joined; the name in
				// the message is args[1] as typed, not the target's own name.
				if (isNonZero(PlayTime.joined.containsKey(Bukkit.getPlayer(args[constants[1]])) ? constants[1] : constants[0])) {
					p.sendMessage(strings[constants[20]] + args[constants[1]]
							+ strings[constants[21]]
							+ PlayTime.getHours(Bukkit.getPlayer(args[constants[1]]))
							+ strings[constants[22]]
							+ PlayTime.getMinutes(Bukkit.getPlayer(args[constants[1]]))
							+ strings[constants[23]]
							+ PlayTime.getSeconds(Bukkit.getPlayer(args[constants[1]]))
							+ strings[constants[24]]);
				} else {
					p.sendMessage(strings[constants[25]]);
				}
			} else {
				p.sendMessage(strings[constants[26]]);
			}

		} else if (isEqual(args.length, constants[2]) && isNonZero(args[constants[0]].equalsIgnoreCase(strings[constants[27]]) ? constants[1] : constants[0])) {
			if (isNonZero(Bukkit.getPlayer(args[constants[1]]) instanceof Player ? constants[1] : constants[0])) {
				// A new Violations is built on every call; it lists the target's levels to the
				// sender.
				Violations vl = new Violations(plugin);
				vl.listvl(Bukkit.getPlayer(args[constants[1]]), p);
			} else {
				p.sendMessage(strings[constants[28]]);
			}

		} else if (isEqual(args.length, constants[1]) && isNonZero(args[constants[0]].equalsIgnoreCase(strings[constants[29]]) ? constants[1] : constants[0])) {
			// Takes one argument only; "reload" with any extra words falls through to the help
			// text.
			plugin.reloadConfig();
			sender.sendMessage(strings[constants[30]]);
		} else if (isEqual(args.length, constants[1]) && isNonZero(args[constants[0]].equalsIgnoreCase(strings[constants[31]]) ? constants[1] : constants[0])) {
			// A player with no entry counts as having alerts on, so the first toggle switches them
			// off.
			Alert.showAlerts.putIfAbsent(p, constants[1] != 0);
			// The entry exists because of putIfAbsent, so unboxing the Boolean here cannot meet a
			// missing key.
			if (isNonZero(Alert.showAlerts.get(p) ? constants[1] : constants[0])) {
				Alert.showAlerts.put(p, constants[0] != 0);
				sender.sendMessage(strings[constants[32]]);
			} else {
				Alert.showAlerts.put(p, constants[1] != 0);
				sender.sendMessage(strings[constants[33]]);
			}
		} else if (isEqual(args.length, constants[2]) && isNonZero(args[constants[0]].equalsIgnoreCase(strings[constants[34]]) ? constants[1] : constants[0])
				&& isNonZero(args[constants[1]].equalsIgnoreCase(strings[constants[35]]) ? constants[1] : constants[0])) {
			// Needs exactly "alerts on", ignoring case; any other second word reaches the help
			// text.
			Alert.showAlerts.put(p, constants[1] != 0);
			sender.sendMessage(strings[constants[36]]);
		} else if (isEqual(args.length, constants[2]) && isNonZero(args[constants[0]].equalsIgnoreCase(strings[constants[37]]) ? constants[1] : constants[0])
				&& isNonZero(args[constants[1]].equalsIgnoreCase(strings[constants[38]]) ? constants[1] : constants[0])) {
			Alert.showAlerts.put(p, constants[0] != 0);
			sender.sendMessage(strings[constants[39]]);
		} else {
			// Any input that no branch matches, including a wrong argument count, prints the eight
			// help lines.
			sender.sendMessage(strings[constants[40]]);
			sender.sendMessage(strings[constants[41]]);
			sender.sendMessage(strings[constants[42]]);
			sender.sendMessage(strings[constants[43]]);
			sender.sendMessage(strings[constants[44]]);
			sender.sendMessage(strings[constants[45]]);
			sender.sendMessage(strings[constants[46]]);
			sender.sendMessage(strings[constants[47]]);
		}
		// Every path that gets past the name, permission and player checks returns true.
		return constants[1] != 0;
	}

	/**
	 * Must run before initStrings, which reads these values for its array size and indexes.
	 */
	private static void initConstants() {
		constants = new int [49];
		constants[0] = 0;
		constants[1] = 1;
		constants[2] = 2;
		constants[3] = 3;
		constants[4] = 4;
		constants[5] = 100;
		constants[6] = 5;
		constants[7] = 6;
		constants[8] = 7;
		constants[9] = 250;
		constants[10] = 8;
		constants[11] = 9;
		constants[12] = 10;
		constants[13] = 11;
		constants[14] = 12;
		constants[15] = 13;
		constants[16] = 14;
		constants[17] = 15;
		constants[18] = 16;
		constants[19] = 17;
		constants[20] = 18;
		constants[21] = 19;
		constants[22] = 20;
		constants[23] = 21;
		constants[24] = 22;
		constants[25] = 23;
		constants[26] = 24;
		constants[27] = 25;
		constants[28] = 26;
		constants[29] = 27;
		constants[30] = 28;
		constants[31] = 29;
		constants[32] = 30;
		constants[33] = 31;
		constants[34] = 32;
		constants[35] = 33;
		constants[36] = 34;
		constants[37] = 35;
		constants[38] = 36;
		constants[39] = 37;
		constants[40] = 38;
		constants[41] = 39;
		constants[42] = 40;
		constants[43] = 41;
		constants[44] = 42;
		constants[45] = 43;
		constants[46] = 44;
		constants[47] = 45;
		constants[48] = 46;
	}

	private static void initStrings() {
		// constants[48] = 46 covers slots 0 to 45, the highest index written below.
		strings = new String [constants[48]];
		strings[constants[0]] = "cheatguard";
		strings[constants[1]] = "cg";
		strings[constants[2]] = "cheatguard.command"; strings[constants[3]] = "§8[§cCheatGuard§8] §cOnly players can use this command.";
		strings[constants[4]] = "ping";
		// String slots 5 and 6 are written through constants[6] and constants[7], because
		// constants[5] holds a ping limit rather than a slot index.
		strings[constants[6]] = "§8[§cCheatGuard§8] §7The ping of §e"; strings[constants[7]] = " §7is §a";
		strings[constants[8]] = "ms §7(good)."; strings[constants[10]] = "§8[§cCheatGuard§8] §7The ping of §e";
		strings[constants[11]] = " §7is §6"; strings[constants[12]] = "ms §7(fair).";
		strings[constants[13]] = "§8[§cCheatGuard§8] §7The ping of §e"; strings[constants[14]] = " §7is §c";
		strings[constants[15]] = "ms §7(bad).";
		strings[constants[16]] =  "§8[§cCheatGuard§8] §cThis player is not online.";
		strings[constants[17]] = "cps"; strings[constants[18]] = "§8[§cCheatGuard§8] §cThis player is not online.";
		strings[constants[19]] = "playtime"; strings[constants[20]] = "§8[§cCheatGuard§8] §e";
		strings[constants[21]] = " §7has been online for §e"; strings[constants[22]] = "§7h §e";
		strings[constants[23]] = "§7m §e"; strings[constants[24]] = "§7s.";
		strings[constants[25]] = "§8[§cCheatGuard§8] §cNo playtime is recorded for this player."; strings[constants[26]] =                 "§8[§cCheatGuard§8] §cThis player is not online.";
		strings[constants[27]] = "vl"; strings[constants[28]] =               "§8[§cCheatGuard§8] §cThis player is not online.";
		strings[constants[29]] = "reload"; strings[constants[30]] = "§8[§cCheatGuard§8] §aThe config has been reloaded.";
		strings[constants[31]] = "alerts"; strings[constants[32]] =                  "§8[§cCheatGuard§8] §7Your alerts are now §coff§7.";
		strings[constants[33]] =                  "§8[§cCheatGuard§8] §7Your alerts are now §aon§7."; strings[constants[34]] =                  "alerts";
		strings[constants[35]] = "on"; strings[constants[36]] =                  "§8[§cCheatGuard§8] §7Your alerts are now §aon§7.";
		strings[constants[37]] = "alerts"; strings[constants[38]] = "off";
		strings[constants[39]] =                  "§8[§cCheatGuard§8] §7Your alerts are now §coff§7."; strings[constants[40]] = "§8[§cCheatGuard§8] §7Commands:";
		strings[constants[41]] = "§e/cg ping <player> §7- shows the player's ping"; strings[constants[42]] =
				"§e/cg cps <player> §7- counts the player's clicks for ten seconds";
		strings[constants[43]] = "§e/cg playtime <player> §7- shows how long the player has been online"; strings[constants[44]] =
				"§e/cg vl <player> §7- lists the player's violation levels"; strings[constants[45]] = "§e/cg reload §7- reloads the config";
		strings[constants[46]] = "§e/cg alerts §7- switches your alerts on or off";
		strings[constants[47]] = "§e/cg alerts <on|off> §7- turns your alerts on or off";
	}

	/**
	 * Used with the 0/1 values that onCommand picks from constants for each boolean test.
	 */
	private static boolean isNonZero(int value) { return value != 0; }
	private static boolean isZero(int value) { return value == 0; }
	private static boolean isLessThan(int num1, int num2) { return num1 < num2; }
	private static boolean isEqual(int num1, int num2) { return num1 == num2; }

	static {
		// Order matters: initStrings reads constants, so calling it first would throw
		// NullPointerException.
		initConstants();
		initStrings();
	}
}
