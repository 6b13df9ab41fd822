// Part of the stand-in server (stubs/): Bukkit's Listener, the marker of a class with @EventHandler methods.
package org.bukkit.event;

public interface Listener {
}
