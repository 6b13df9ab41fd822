package de.quavotro.cheatguard.main;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketEvent;

import org.bukkit.plugin.Plugin;

class PacketCore$3 extends PacketAdapter {

	final PacketCore packetCore;
	
	PacketCore$3(PacketCore creator, Plugin plugin, PacketType... types) {
		super(plugin, types);
		packetCore = creator;
	}
	
	@Override
	public void onPacketSending(PacketEvent event) {
		event.setCancelled(false);
	}
	
}
