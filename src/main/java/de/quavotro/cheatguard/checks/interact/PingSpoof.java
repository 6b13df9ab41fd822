/*
 * Keeps the plugin instance and a public per-player map of long values, and offers keep-alive and
 * position handlers whose bodies are empty.
 */
package de.quavotro.cheatguard.checks.interact;

import de.quavotro.cheatguard.main.Main;

import java.util.HashMap;

import org.bukkit.entity.Player;

public class PingSpoof {

    Main plugin;

    /**
     * Keyed by the Player object, so each player has at most one entry and a later put replaces
     * the earlier value.
     */
    public HashMap<Player, Long> lastflag = new HashMap<Player, Long>();

    public PingSpoof(Main plugin) {
        this.plugin = plugin;
    }

    public void onKeepAlive(Player player) {

    }

    public void onPosition(Player player) {

    }
}
