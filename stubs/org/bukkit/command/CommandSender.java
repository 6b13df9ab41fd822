// Part of the stand-in server (stubs/): Bukkit's CommandSender interface; the stand-in's senders are its players.
package org.bukkit.command;

import org.bukkit.Server;

public interface CommandSender {
    void sendMessage(String message);

    boolean hasPermission(String permission);

    boolean isOp();

    String getName();

    Server getServer();
}
