// Part of the stand-in server (stubs/): ProtocolLib's PacketAdapter, a packet listener for some packet types.
package com.comphenix.protocol.events;

import java.util.Arrays;

import org.bukkit.plugin.Plugin;

import com.comphenix.protocol.PacketType;

public abstract class PacketAdapter {
    protected Plugin plugin;
    private final PacketType[] types;

    public PacketAdapter(Plugin plugin, PacketType... types) {
        this.plugin = plugin;
        this.types = types;
    }

    public Plugin getPlugin() {
        return plugin;
    }

    public boolean handles(PacketType type) {
        return Arrays.asList(types).contains(type);
    }

    public void onPacketReceiving(PacketEvent event) {
    }

    public void onPacketSending(PacketEvent event) {
    }
}
