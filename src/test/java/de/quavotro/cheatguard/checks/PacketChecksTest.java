package de.quavotro.cheatguard.checks;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Server;

class PacketChecksTest {

	Server server;

	@BeforeEach
	void start() {
		server = Server.start("1.8", new File("target/test-root/packets"));
		server.run("join staff op", "join bob");
		server.take();
	}

	@AfterEach
	void stop() {
		server.stop();
	}

	void repeat(int times, String line) {
		for (int i = 0; i < times; i++) server.run(line);
	}

	@Test
	void timerAFlagsMoreThan22FlyingPacketsInOneSecond() {
		repeat(22, "flying bob");
		assertFalse(server.take().contains("[staff] [CheatGuard] bob failed Timer (Type A)"));
		server.run("flying bob");
		assertTrue(server.take().contains("[staff] [CheatGuard] bob failed Timer (Type A)"));
	}

	@Test
	void timerBFlagsABalanceAbove150msAndFloorsItAtMinus1000() {
		repeat(4, "flying bob");
		assertFalse(server.take().contains("[staff] [CheatGuard] bob failed Timer (Type B)"));
		server.run("flying bob");
		assertTrue(server.take().contains("[staff] [CheatGuard] bob failed Timer (Type B)"));
		// two idle seconds leave the balance at -1000, not -1950: 26 quick packets bring it above 150 again
		server.run("wait 45");
		repeat(27, "flying bob");
		assertTrue(server.take().contains("[staff] [CheatGuard] bob failed Timer (Type B)"));
	}

	@Test
	void killAuraMFlagsTenPositionLooksInARowUnder5ms() {
		server.run("move bob 0.5 64 0.5", "wait 1");
		for (int i = 0; i < 11; i++) server.run("move bob 0.5 64 0.5 " + i + " 0");
		List<String> out = server.take();
		assertTrue(out.contains("[staff] [CheatGuard] bob failed KillAura (Type M)"), out.toString());
		server.run("wait 5");
		server.take();
		for (int i = 0; i < 11; i++) server.run("move bob 0.5 64 0.5 " + i + " 0", "wait 1");
		assertFalse(server.take().contains("[staff] [CheatGuard] bob failed KillAura (Type M)"));
	}
}
