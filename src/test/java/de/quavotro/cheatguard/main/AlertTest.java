package de.quavotro.cheatguard.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.Server;

class AlertTest {

	Server server = Server.start("1.8", new File("target/test-root/alert"));

	@AfterEach
	void stop() {
		server.stop();
	}

	@Test
	void staffSeeAlertsWhileOnAndEachFlagIsLogged() throws Exception {
		server.run("join staff op", "join eve", "join bob");
		server.take();
		Alert.alertStaff(server.player("bob"), "Speed", "C", false);
		server.run("cmd staff /cg alerts off");
		Alert.alertStaff(server.player("bob"), "Fly", true);
		assertEquals(Arrays.asList("[staff] [CheatGuard] bob failed Speed (Type C)", "[staff] [CheatGuard] Your alerts are now off."), server.take());
		List<String> log = Files.readAllLines(new File("target/test-root/alert/plugins/CheatGuard/logs/bob.txt").toPath());
		assertEquals(2, log.size());
		assertTrue(log.get(0).matches("\\[\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\] bob failed Speed \\(Type C\\)"), log.get(0));
		assertTrue(log.get(1).endsWith("] bob failed Fly"), log.get(1));
	}
}
