// Part of the stand-in server (stubs/): ProtocolLib's ProtocolManager, holding the packet listeners and handing them client packets.
package com.comphenix.protocol;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.PacketEvent;

public class ProtocolManager {
    private final List<PacketAdapter> listeners = new ArrayList<>();

    public void addPacketListener(PacketAdapter listener) {
        listeners.add(listener);
    }

    public void removePacketListeners(Plugin plugin) {
        listeners.removeIf(listener -> listener.getPlugin() == plugin);
    }

    // As if the client had sent the packet: every receiving listener for its type gets it; a listener's exception is printed.
    public void recieveClientPacket(Player sender, PacketContainer packet) {
        PacketEvent event = new PacketEvent(packet, sender);
        // Runs in the order added; ProtocolLib sorts by ListenerPriority.
        for (PacketAdapter listener : new ArrayList<>(listeners)) {
            if (listener.handles(packet.getType())) {
                try {
                    listener.onPacketReceiving(event);
                } catch (RuntimeException e) {
                    ((standin.Server) Bukkit.getServer()).report("[ProtocolLib] Unhandled exception occured in onPacketReceiving(PacketEvent) for " + listener.getPlugin().getName(), e);
                }
            }
        }
    }
}
