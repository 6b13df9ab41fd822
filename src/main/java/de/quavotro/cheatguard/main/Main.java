/*
 * Starts the plugin: it stores itself in the static Instance and copies the bundled config.yml if
 * none exists. It then registers every check and feature listener, picks a packet listener by the
 * server's version string, creates PacketCore and binds the cheatguard command.
 */
package de.quavotro.cheatguard.main;

import de.quavotro.cheatguard.checks.combat.*;
import de.quavotro.cheatguard.checks.interact.*;
import de.quavotro.cheatguard.checks.moving.*;
import de.quavotro.cheatguard.features.Canceling;
import de.quavotro.cheatguard.features.CpsCheck;
import de.quavotro.cheatguard.features.PlayTime;

import org.bukkit.Bukkit;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class Main extends JavaPlugin {
	
	public static Main Instance;
	
	@Override
	public void onEnable() {
		// Set first, so code that runs while the listeners are built can already read
		// Main.Instance.
		Instance = this;
		saveDefaultConfig();
		Listener[] listeners = { new AimA(this), new AimB(this), new AimD(this), new AimG(this), new AimH(this), new AimI(this),
				new AutoClickerB(this), new CriticalsA(this), new KillAuraA(this), new KillAuraB(this), new KillAuraC(this),
				new KillAuraG(this), new KillAuraH(this), new KillAuraI(this), new KillAuraJ(this), new ReachA(this),
				new FastBow(this), new FastUse(this), new GhostHandA(this), new NoFallA(this), new NoFallB(this), new NoFallC(this),
				new NoFallD(this), new ScaffoldA(this), new ScaffoldB(this), new FastClimb(this), new FlyB(this), new FlyC(this),
				new FlyI(this), new FlyJ(this), new FlyK(this), new FlyL(this), new JesusA(this), new JesusB(this),
				new NoSlowdown(this), new SpeedB(this), new SpeedC(this), new SpeedE(this), new SpeedG(this), new StepA(this),
				new StepB(this), new VelocityA(this), new Canceling(this), new CpsCheck(this), new PlayTime(this) };
		for(Listener listener : listeners) {
			getServer().getPluginManager().registerEvents(listener, this);
		}
		// The version is matched by substring, with 1.8 tested first; a version string containing
		// neither gets no Packets listener.
		if(Bukkit.getBukkitVersion().contains("1.8")) {
			getServer().getPluginManager().registerEvents(new Packets_8(), this);
		} else if(Bukkit.getBukkitVersion().contains("1.12")) {
			getServer().getPluginManager().registerEvents(new Packets_12(), this);
		}
		new PacketCore(this);
		// Bukkit returns null here unless cheatguard is declared in plugin.yml, so enabling would
		// then fail with a NullPointerException.
		getCommand("cheatguard").setExecutor(new CheatCommand(this));
	}
}
