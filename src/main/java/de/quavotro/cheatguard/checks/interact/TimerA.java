/*
 * Counts each player's flying packets in one-second windows that start at that player's first
 * packet. Going over the configured maximum inside a window adds Timer violation weight and alerts
 * staff, at most once per 200 ms.
 */
package de.quavotro.cheatguard.checks.interact;

import de.quavotro.cheatguard.main.Alert;
import de.quavotro.cheatguard.main.Main;
import de.quavotro.cheatguard.main.Violations;

import java.util.HashMap;

import org.bukkit.entity.Player;

public class TimerA {

	Main plugin;

	public HashMap<Player, Long> second = new HashMap<>();

	public HashMap<Player, Integer> packets = new HashMap<>();

	public HashMap<Player, Long> lastflag = new HashMap<>();

	public TimerA(Main plugin) {
		this.plugin = plugin;
	}

	// counts the flying packets of the current second; a vanilla client sends 20
	public void onPacket(Object packet, Player p) {

		second.putIfAbsent(p, System.currentTimeMillis());
		packets.putIfAbsent(p, 0);

		if (System.currentTimeMillis() - second.get(p) >= 1000L) {
			second.put(p, System.currentTimeMillis());
			packets.put(p, 0);
		}

		packets.put(p, packets.get(p) + 1);

		// With max-packets 22, the 23rd packet of a window flags; because the count restarts at
		// zero, another flag in the same window needs 23 more packets.
		if (packets.get(p) > plugin.getConfig().getInt("timer.type-A.max-packets")) {
			packets.put(p, 0);
			flagCheck(p);
		}
	}

	public void flagCheck(Player p) {

		Violations vl = new Violations(plugin);
		vl.addVL(p, "Timer", plugin.getConfig().getInt("timer.type-A.weight"));

		lastflag.putIfAbsent(p, 0L);

		if (Math.abs(System.currentTimeMillis() - lastflag.get(p)) >= 200L) {
			lastflag.put(p, System.currentTimeMillis());
			Alert.alertStaff(p, "Timer", "A", false);
		}
	}
}
