/*
 * Keeps a timing balance per player: each flying packet adds 50 ms minus the real gap since the
 * previous packet. A balance above the configured maximum is reset and adds Timer violation
 * weight, with staff alerted at most once per 200 ms.
 */
package de.quavotro.cheatguard.checks.interact;

import de.quavotro.cheatguard.main.Alert;
import de.quavotro.cheatguard.main.Main;
import de.quavotro.cheatguard.main.Violations;

import java.util.HashMap;

import org.bukkit.entity.Player;

public class TimerB {

	Main plugin;

	public HashMap<Player, Long> lastpacket = new HashMap<>();

	public HashMap<Player, Long> balance = new HashMap<>();

	public HashMap<Player, Long> lastflag = new HashMap<>();

	public TimerB(Main plugin) {
		this.plugin = plugin;
	}

	// each flying packet should come 50 ms after the one before: a faster client builds up a balance
	public void onPacket(Object packet, Player p) {

		balance.putIfAbsent(p, 0L);

		if (lastpacket.containsKey(p)) {
			long passed = System.currentTimeMillis() - lastpacket.get(p);
			// The -1000 floor caps the credit from idle time: a 2000 ms pause gives 50 - 2000 =
			// -1950, which is kept at -1000, while 40 ms gaps add 10 per packet.
			balance.put(p, Math.max(balance.get(p) + 50L - passed, -1000L));
		}
		lastpacket.put(p, System.currentTimeMillis());

		if (balance.get(p) > plugin.getConfig().getInt("timer.type-B.max-balance")) {
			balance.put(p, 0L);
			flagCheck(p);
		}
	}

	public void flagCheck(Player p) {

		Violations vl = new Violations(plugin);
		vl.addVL(p, "Timer", plugin.getConfig().getInt("timer.type-B.weight"));

		lastflag.putIfAbsent(p, 0L);

		if (Math.abs(System.currentTimeMillis() - lastflag.get(p)) >= 200L) {
			lastflag.put(p, System.currentTimeMillis());
			Alert.alertStaff(p, "Timer", "B", false);
		}
	}
}
