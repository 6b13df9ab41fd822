// Part of the stand-in server (stubs/): Bukkit's GameMode.
package org.bukkit;

public enum GameMode {
    CREATIVE, SURVIVAL, ADVENTURE, SPECTATOR
}
