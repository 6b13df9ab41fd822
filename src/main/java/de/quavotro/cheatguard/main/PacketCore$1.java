package de.quavotro.cheatguard.main;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.PacketEvent;
import com.comphenix.protocol.wrappers.EnumWrappers;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

class PacketCore$1 extends PacketAdapter {

	final PacketCore packetCore;
	
	PacketCore$1(PacketCore creator, Plugin plugin, PacketType... types) {
		super(plugin, types);
		packetCore = creator;
	}
	
	@Override
	public void onPacketReceiving(PacketEvent event) {
		PacketContainer packet = event.getPacket();
		Player attacker = event.getPlayer();
		if(attacker == null) return;
		EnumWrappers.EntityUseAction action = packet.getEntityUseActions().read(0);
		int entityID = packet.getIntegers().read(0);
		Entity attacked = null;
		for(World world : Bukkit.getWorlds()) {
			for(Entity entity : world.getEntities()) if(entity.getEntityId() == entityID) attacked = entity;
		}
		// Fall back to the sender when no entity with that id exists
		if(attacked == null) attacked = attacker;
		Bukkit.getServer().getPluginManager().callEvent(new PacketUseEntityEvent(action, attacker, attacked));
	}
}
