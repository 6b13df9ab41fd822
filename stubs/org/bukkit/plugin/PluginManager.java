// Part of the stand-in server (stubs/): Bukkit's PluginManager interface, implemented by the stand-in's event bus standin.Events.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

public interface PluginManager {
    void registerEvents(Listener listener, Plugin plugin);

    void callEvent(Event event);
}
