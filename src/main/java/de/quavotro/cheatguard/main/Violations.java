/*
 * Keeps violation totals per check name and player in static maps shared by every instance. It
 * adds to these totals, passes timestamped lines to LogFile and lists a player's positive totals
 * to a sender.
 */
package de.quavotro.cheatguard.main;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.entity.Player;

public class Violations {
	
	// every flag makes a new Violations, so the levels are kept per check name for the whole server
	public static LinkedHashMap<String, HashMap<Player, Integer>> levels = new LinkedHashMap<>();
	/**
	 * Must stay below levels, because static fields initialise in order and these calls need the
	 * map; they also put KillAura and Aim first in listvl's output.
	 */
	public static HashMap<Player, Integer> killaura = level("KillAura");
	public static HashMap<Player, Integer> aim = level("Aim");
	
	Main plugin;
	
	public Violations(Main plugin) {
		this.plugin = plugin;
	}
	
	private static HashMap<Player, Integer> level(String check) {
		return levels.computeIfAbsent(check, key -> new HashMap<>());
	}
	
	public void addVL(Player p, String check, int amount) {
		// Starts the total at amount or adds to it, so 5 plus a weight of 3 gives 8.
		level(check).merge(p, amount, Integer::sum);
	}
	
	public void logCheck(Player p, String cheat, String type) {
		logCheck(p, cheat + " (Type " + type + ")");
	}
	
	public void logCheck(Player p, String cheat) {
		new LogFile(plugin).write(p, "[" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + "] " + p.getName() + " failed " + cheat);
	}
	
	public void listvl(Player target, Player sender) {
		boolean none = true;
		for(Map.Entry<String, HashMap<Player, Integer>> check : levels.entrySet()) {
			int vl = check.getValue().getOrDefault(target, 0);
			// Totals of zero or below are skipped, so a player who has only those gets the
			// no-violations line.
			if(vl > 0) {
				sender.sendMessage("§8[§cCheatGuard§8] §e" + target.getName() + " §7- §c" + check.getKey() + "§7: §c" + vl);
				none = false;
			}
		}
		if(none) {
			sender.sendMessage("§8[§cCheatGuard§8] §e" + target.getName() + " §7has no violations.");
		}
	}
}
