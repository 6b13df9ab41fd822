package de.quavotro.cheatguard.main;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolLibrary;

public class PacketCore {
	
	public Main plugin;
	
	public PacketCore(Main plugin) {
		this.plugin = plugin;
		/*
		 * All receiving Packets
		 */
		ProtocolLibrary.getProtocolManager().addPacketListener(new PacketCore$1(this, plugin, new PacketType[] { PacketType.Play.Client.USE_ENTITY }));
		ProtocolLibrary.getProtocolManager().addPacketListener(new PacketCore$2(this, plugin, new PacketType[] { PacketType.Play.Client.BLOCK_DIG }));
		
		/*
		 * All sending Packets
		 */
		ProtocolLibrary.getProtocolManager().addPacketListener(new PacketCore$3(this, plugin, PacketType.Play.Server.ENTITY_STATUS));
		//Velocity
		ProtocolLibrary.getProtocolManager().addPacketListener(new PacketCore$4(this, plugin, PacketType.Play.Server.ENTITY_VELOCITY));
		ProtocolLibrary.getProtocolManager().addPacketListener(new PacketCore$5(this, plugin, PacketType.Play.Server.ENTITY_EFFECT));
		ProtocolLibrary.getProtocolManager().addPacketListener(new PacketCore$6(this, plugin, PacketType.Play.Server.ENTITY));
		ProtocolLibrary.getProtocolManager().addPacketListener(new PacketCore$7(this, plugin, PacketType.Play.Server.ENTITY_METADATA));
	}
}
