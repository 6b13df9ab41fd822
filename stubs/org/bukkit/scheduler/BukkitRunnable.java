// Part of the stand-in server (stubs/): Bukkit's BukkitRunnable, a task that the stand-in's scheduler runs on ticks.
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public abstract class BukkitRunnable implements Runnable {
    private boolean cancelled;

    // Runs at the next tick.
    public void runTask(Plugin plugin) {
        ((standin.Server) Bukkit.getServer()).scheduler().schedule(this, plugin, 1, 0);
    }

    // Runs after delay ticks, then every period ticks until cancelled.
    public void runTaskTimer(Plugin plugin, long delay, long period) {
        ((standin.Server) Bukkit.getServer()).scheduler().schedule(this, plugin, delay, Math.max(1, period));
    }

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
