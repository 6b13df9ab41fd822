/*
 * Tracks how long each online player has been connected. The join handler stores the current
 * millisecond clock per Player in the shared static map, and the quit handler removes it. The
 * three getters split the elapsed time into whole hours, the leftover minutes and the leftover
 * seconds. Each getter needs an entry for the player, since unboxing the null from joined.get
 * throws a NullPointerException.
 */
package de.quavotro.cheatguard.features;

import de.quavotro.cheatguard.main.Main;

import java.util.HashMap;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class PlayTime implements Listener{
	
	public static HashMap<Player, Long> joined = new HashMap<>();
	
	static Main plugin;
	
	/**
	 * Works out seconds by subtracting the hour and minute parts from the total. For example,
	 * 3,725,000 ms gives 3725 s, 1 hour and 2 minutes, so this returns 3725 - 120 - 3600 = 5.
	 */
	public static int getSeconds(Player p) {
		long time = System.currentTimeMillis() - joined.get(p);
		time /= 1000;
		long hours = getHours(p);
		long minutes = getMinutes(p);
		time -= minutes * 60;
		time -= hours * 3600;
		return (int) time;
	}
	
	public PlayTime(Main plugin) {
		PlayTime.plugin = plugin;
	}
	
	/**
	 * Returns the minutes past the full hour. For example, 3725 s is 62 minutes in total, minus
	 * 60, which gives 2.
	 */
	public static int getMinutes(Player p) {
		long time = System.currentTimeMillis() - joined.get(p);
		time /= 1000;
		time /= 60;
		long hours = getHours(p);
		time -= hours * 60;
		return (int) time;
	}
	
	@EventHandler
	public static void onJoin(PlayerJoinEvent e) {
		Player p = e.getPlayer();
		joined.put(p, System.currentTimeMillis());
	}
	
	@EventHandler
	public static void onQuit(PlayerQuitEvent e) {
		joined.remove(e.getPlayer());
	}
	
	public static int getHours(Player p) {
		long time = System.currentTimeMillis() - joined.get(p);
		time /= 1000;
		time /= 60;
		time /= 60;
		return (int) time;
	}
}
