package de.quavotro.cheatguard.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import io.netty.channel.Channel;

import java.io.File;
import java.util.List;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import standin.Server;

class MainTest {

	Server server;

	@AfterEach
	void stop() {
		server.stop();
	}

	@ParameterizedTest
	@ValueSource(strings = { "1.8", "1.12" })
	void enablesAndPutsItsHandlerBeforeThePacketHandler(String version) {
		server = Server.start(version, new File("target/test-root/enable-" + version));
		server.run("join bob");
		assertSame(Main.Instance, server.plugin());
		Player bob = server.player("bob");
		// The channel sits behind NMS classes whose package differs per version, so the cast must
		// match the running version.
		Channel channel = version.equals("1.8")
				? ((org.bukkit.craftbukkit.v1_8_R3.entity.CraftPlayer) bob).getHandle().playerConnection.networkManager.channel
				: ((org.bukkit.craftbukkit.v1_12_R1.entity.CraftPlayer) bob).getHandle().playerConnection.networkManager.channel;
		List<String> names = channel.pipeline().names();
		// An index one less than packet_handler's means the player's handler sits right in front
		// of it.
		assertEquals(names.indexOf("packet_handler") - 1, names.indexOf("bob"));
		server.run("quit bob");
		// An index of -1 means quitting removed the handler from the pipeline.
		assertEquals(-1, channel.pipeline().names().indexOf("bob"));
	}
}
