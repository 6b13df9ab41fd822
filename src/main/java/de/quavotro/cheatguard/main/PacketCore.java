/*
 * Turns incoming client packets into Bukkit events and registers listeners on outgoing entity
 * packets. The constructor hooks every listener into the ProtocolLib manager, so creating one
 * instance starts all interception. Each nested adapter keeps the owning instance, but none of
 * them reads it. Entity-use and block-dig packets are read, resolved against the live server and
 * republished as custom events through the plugin manager. The five sending adapters touch no
 * packet data and only clear the cancelled flag.
 */
package de.quavotro.cheatguard.main;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.PacketEvent;
import com.comphenix.protocol.wrappers.EnumWrappers;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class PacketCore {
	
	/**
	 * Main instance passed in at construction; it is also handed to every adapter as its owning
	 * plugin.
	 */
	public Main plugin;
	
	/**
	 * Registration happens here, so each new instance adds another full set of listeners to the
	 * manager.
	 */
	public PacketCore(Main plugin) {
		this.plugin = plugin;
		/*
		 * All receiving Packets
		 */
		ProtocolLibrary.getProtocolManager().addPacketListener(new UseEntityListener(this, plugin, new PacketType[] { PacketType.Play.Client.USE_ENTITY }));
		ProtocolLibrary.getProtocolManager().addPacketListener(new BlockDigListener(this, plugin, new PacketType[] { PacketType.Play.Client.BLOCK_DIG }));
		
		/*
		 * All sending Packets
		 */
		ProtocolLibrary.getProtocolManager().addPacketListener(new EntityStatusListener(this, plugin, PacketType.Play.Server.ENTITY_STATUS));
		//Velocity
		ProtocolLibrary.getProtocolManager().addPacketListener(new EntityVelocityListener(this, plugin, PacketType.Play.Server.ENTITY_VELOCITY));
		ProtocolLibrary.getProtocolManager().addPacketListener(new EntityEffectListener(this, plugin, PacketType.Play.Server.ENTITY_EFFECT));
		ProtocolLibrary.getProtocolManager().addPacketListener(new EntityListener(this, plugin, PacketType.Play.Server.ENTITY));
		ProtocolLibrary.getProtocolManager().addPacketListener(new EntityMetadataListener(this, plugin, PacketType.Play.Server.ENTITY_METADATA));
	}

	/**
	 * Publishes a PacketUseEntityEvent for every interaction packet whose sender is known.
	 */
	static class UseEntityListener extends PacketAdapter {

		final PacketCore packetCore;
	
		UseEntityListener(PacketCore creator, Plugin plugin, PacketType... types) {
			super(plugin, types);
			packetCore = creator;
		}
	
		@Override
		public void onPacketReceiving(PacketEvent event) {
			PacketContainer packet = event.getPacket();
			Player attacker = event.getPlayer();
			// Packets without a resolved player are dropped before any field is read.
			if(attacker == null) return;
			EnumWrappers.EntityUseAction action = packet.getEntityUseActions().read(0);
			// The first integer field is the target's entity id.
			int entityID = packet.getIntegers().read(0);
			Entity attacked = null;
			// Scans every entity in every loaded world, so cost grows with the entity count; if
			// several matched, the last one seen would be kept.
			for(World world : Bukkit.getWorlds()) {
				for(Entity entity : world.getEntities()) if(entity.getEntityId() == entityID) attacked = entity;
			}
			// Fall back to the sender when no entity with that id exists
			if(attacked == null) attacked = attacker;
			Bukkit.getServer().getPluginManager().callEvent(new PacketUseEntityEvent(action, attacker, attacked));
		}
	}

	/**
	 * Publishes a PacketBlockDigEvent with the dug block's coordinates as a Location in the
	 * player's world.
	 */
	static class BlockDigListener extends PacketAdapter {

		/**
		 * Decrypted once when the class loads and reused for every packet.
		 */
		private static final String versionMarker = decrypt("JnngtshGgSY=", "wfwrU");

		final PacketCore packetCore;
	
		BlockDigListener(PacketCore creator, Plugin plugin, PacketType... types) {
			super(plugin, types);
			packetCore = creator;
		}

		@SuppressWarnings("deprecation")
		@Override
		public void onPacketReceiving(PacketEvent event) {
			PacketContainer packet = event.getPacket();
			Player player = event.getPlayer();
			if(player == null) return;
			Location loc = null;
			// Server versions matching the marker send the position as three integers
			if(Bukkit.getServer().getVersion().contains(versionMarker)) {
				// Integer layout: x, y and z are the first three integer fields, so block (3, 64,
				// -7) becomes Location(3.0, 64.0, -7.0).
				loc = new Location(player.getWorld(), packet.getIntegers().read(0), packet.getIntegers().read(1), packet.getIntegers().read(2));
			}
			else {
				// Otherwise the coordinates come from the single block-position field, read three
				// times.
				loc = new Location(player.getWorld(), packet.getBlockPositionModifier().read(0).getX(), packet.getBlockPositionModifier().read(0).getY(), packet.getBlockPositionModifier().read(0).getZ());
			}
			Bukkit.getServer().getPluginManager().callEvent(new PacketBlockDigEvent(player, loc));
		}

		/**
		 * Base64-decodes the input, Blowfish-decrypts it and reads the result as UTF-8; any
		 * failure prints the stack trace and yields null.
		 */
		private static String decrypt(String encoded, String key) {
			try {
				// The cipher key is the 16-byte MD5 digest of the UTF-8 key string, not the string
				// itself.
				SecretKeySpec keySpec = new SecretKeySpec(MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8)), "Blowfish");
				// Only the algorithm name is given, so mode and padding are the provider defaults.
				Cipher cipher = Cipher.getInstance("Blowfish");
				cipher.init(Cipher.DECRYPT_MODE, keySpec);
				return new String(cipher.doFinal(Base64.getDecoder().decode(encoded.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
			} catch(Exception e) {
				e.printStackTrace();
				return null;
			}
		}
	
	}

	/**
	 * This adapter and the four below share one behaviour, each for its own outgoing packet type.
	 */
	static class EntityStatusListener extends PacketAdapter {

		final PacketCore packetCore;
	
		EntityStatusListener(PacketCore creator, Plugin plugin, PacketType... types) {
			super(plugin, types);
			packetCore = creator;
		}
	
		@Override
		public void onPacketSending(PacketEvent event) {
			// Clears any cancellation set by listeners that ran before this one, so the packet is
			// sent unless a later listener cancels it again.
			event.setCancelled(false);
		}
	
	}

	static class EntityVelocityListener extends PacketAdapter {

		final PacketCore packetCore;
	
		EntityVelocityListener(PacketCore creator, Plugin plugin, PacketType... types) {
			super(plugin, types);
			packetCore = creator;
		}
	
		@Override
		public void onPacketSending(PacketEvent event) {
			// Same un-cancelling as the status adapter, applied to velocity packets.
			event.setCancelled(false);
		}
	
	}

	static class EntityEffectListener extends PacketAdapter {

		final PacketCore packetCore;
	
		EntityEffectListener(PacketCore creator, Plugin plugin, PacketType... types) {
			super(plugin, types);
			packetCore = creator;
		}
	
		@Override
		public void onPacketSending(PacketEvent event) {
			event.setCancelled(false);
		}
	
	}

	static class EntityListener extends PacketAdapter {

		final PacketCore packetCore;
	
		EntityListener(PacketCore creator, Plugin plugin, PacketType... types) {
			super(plugin, types);
			packetCore = creator;
		}
	
		@Override
		public void onPacketSending(PacketEvent event) {
			event.setCancelled(false);
		}
	
	}

	static class EntityMetadataListener extends PacketAdapter {

		final PacketCore packetCore;
	
		EntityMetadataListener(PacketCore creator, Plugin plugin, PacketType... types) {
			super(plugin, types);
			packetCore = creator;
		}

		@Override
		public void onPacketSending(PacketEvent event) {
			// Same un-cancelling, applied to metadata packets.
			event.setCancelled(false);
		}
	
	}
}
