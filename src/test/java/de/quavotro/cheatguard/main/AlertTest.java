package de.quavotro.cheatguard.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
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

	List<String> flag() {
		// Twenty-three flying packets in one go is one past the default max-packets of 22, so
		// Timer type A flags.
		for (int i = 0; i < 23; i++) server.run("flying bob");
		return server.take();
	}

	@Test
	void staffSeeAlertsWhileOnAndEachFlagIsLogged() throws Exception {
		server.run("join staff op", "join eve", "join bob");
		// Drops the join lines so that the next take() holds only what the flag sends.
		server.take();
		List<String> out = flag();
		assertTrue(out.contains("[staff] [CheatGuard] bob failed Timer (Type A)"), out.toString());
		assertFalse(out.stream().anyMatch(line -> line.startsWith("[eve]")), out.toString());
		server.run("cmd staff /cg alerts off", "wait 5");
		assertFalse(flag().stream().anyMatch(line -> line.contains("(Type A)")));
		List<String> log = Files.readAllLines(new File("target/test-root/alert/plugins/CheatGuard/logs/bob.txt").toPath());
		// There is one line for each burst, so the flag hidden from staff is still logged.
		assertEquals(2, log.stream().filter(line -> line.endsWith("] bob failed Timer (Type A)")).count(), log.toString());
		// The first line may come from type A or B, so the pattern takes either and checks the
		// [yyyy-MM-dd HH:mm:ss] prefix.
		assertTrue(log.get(0).matches("\\[\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\] bob failed Timer \\(Type [AB]\\)"), log.get(0));
	}
}
