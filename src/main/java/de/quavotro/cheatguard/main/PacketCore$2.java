package de.quavotro.cheatguard.main;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.PacketEvent;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

class PacketCore$2 extends PacketAdapter {

	private static final String versionMarker = decrypt("JnngtshGgSY=", "wfwrU");

	final PacketCore packetCore;
	
	PacketCore$2(PacketCore creator, Plugin plugin, PacketType... types) {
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
			loc = new Location(player.getWorld(), packet.getIntegers().read(0), packet.getIntegers().read(1), packet.getIntegers().read(2));
		}
		else {
			loc = new Location(player.getWorld(), packet.getBlockPositionModifier().read(0).getX(), packet.getBlockPositionModifier().read(0).getY(), packet.getBlockPositionModifier().read(0).getZ());
		}
		Bukkit.getServer().getPluginManager().callEvent(new PacketBlockDigEvent(player, loc));
	}

	private static String decrypt(String encoded, String key) {
		try {
			SecretKeySpec keySpec = new SecretKeySpec(MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8)), "Blowfish");
			Cipher cipher = Cipher.getInstance("Blowfish");
			cipher.init(Cipher.DECRYPT_MODE, keySpec);
			return new String(cipher.doFinal(Base64.getDecoder().decode(encoded.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
		} catch(Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
}
