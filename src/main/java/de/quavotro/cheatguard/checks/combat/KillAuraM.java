/*
 * Counts look packets that arrive less than 5 ms after the player's previous one. Ten such packets
 * in a row add KillAura violation weight and alert staff, at most once per 200 ms.
 */
package de.quavotro.cheatguard.checks.combat;

import de.quavotro.cheatguard.main.Alert;
import de.quavotro.cheatguard.main.Main;
import de.quavotro.cheatguard.main.Violations;

import java.util.HashMap;

import org.bukkit.entity.Player;

public class KillAuraM {

	Main plugin;

	public HashMap<Player, Long> lastlook = new HashMap<>();

	public HashMap<Player, Integer> fast = new HashMap<>();

	public HashMap<Player, Long> lastflag = new HashMap<>();

	public KillAuraM(Main plugin) {
		this.plugin = plugin;
	}

	// a vanilla client sends one position-look packet a tick at most
	public void onLookPacket(Player p) {

		lastlook.putIfAbsent(p, 0L);
		fast.putIfAbsent(p, 0);

		// Any gap of 5 ms or more resets the streak. Eleven packets 1 ms apart reach 10 on the
		// eleventh, because the first one only records its time.
		if (System.currentTimeMillis() - lastlook.get(p) < 5L) {
			fast.put(p, fast.get(p) + 1);
		} else {
			fast.put(p, 0);
		}
		lastlook.put(p, System.currentTimeMillis());

		if (fast.get(p) >= 10) {
			fast.put(p, 0);
			flagCheck(p);
		}
	}

	public void flagCheck(Player p) {

		Violations vl = new Violations(plugin);
		vl.addVL(p, "KillAura", plugin.getConfig().getInt("killaura.type-M.weight"));

		lastflag.putIfAbsent(p, 0L);

		if (Math.abs(System.currentTimeMillis() - lastflag.get(p)) >= 200L) {
			lastflag.put(p, System.currentTimeMillis());
			Alert.alertStaff(p, "KillAura", "M", true);
		}
	}
}
