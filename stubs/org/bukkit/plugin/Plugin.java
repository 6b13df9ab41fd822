// Part of the stand-in server (stubs/): Bukkit's Plugin interface, implemented by JavaPlugin.
package org.bukkit.plugin;

public interface Plugin {
    String getName();

    void onEnable();

    void onDisable();
}
