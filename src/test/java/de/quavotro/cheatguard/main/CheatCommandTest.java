package de.quavotro.cheatguard.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Server;

class CheatCommandTest {

	Server server;

	@BeforeEach
	void start() {
		// Every test reuses the same folder but gets a new server, which stop() shuts down.
		server = Server.start("1.8", new File("target/test-root/command"));
		server.run("join staff op", "join bob");
		// Clears the join lines so that each assertion sees only command output.
		server.take();
	}

	@AfterEach
	void stop() {
		server.stop();
	}

	@Test
	void pingHasThreeRanges() { // and a command that ran sends no usage line after it
		// Ping 42 should read good, 180 fair and 250 bad, and the /cheatguard alias answers like
		// /cg.
		server.run("set bob ping 42", "cmd staff /cg ping bob", "set bob ping 180", "cmd staff /cg ping bob",
				"set bob ping 250", "cmd staff /cheatguard ping bob");
		assertEquals(Arrays.asList("[staff] [CheatGuard] The ping of bob is 42ms (good).",
				"[staff] [CheatGuard] The ping of bob is 180ms (fair).",
				"[staff] [CheatGuard] The ping of bob is 250ms (bad)."), server.take());
	}

	@Test
	void cpsCountsTheSwingsOfTenSeconds() {
		server.run("cmd staff /cg cps bob");
		for (int i = 0; i < 30; i++) server.run("swing bob");
		// The 30 swings over ten seconds give 30 / 10 = 3.0 CPS. Wait 220 passes the ten seconds
		// so that the result line is sent before take().
		server.run("wait 220");
		List<String> out = server.take();
		assertEquals("[staff] [CheatGuard] Counting the clicks of bob for ten seconds...", out.get(0));
		assertTrue(out.contains("[staff] [CheatGuard] bob clicked 3.0 CPS (legit)"), out.toString());
	}

	@Test
	void playtime() {
		server.run("cmd staff /cg playtime bob");
		// Bob has just joined, so every unit is 0.
		assertEquals(Arrays.asList("[staff] [CheatGuard] bob has been online for 0h 0m 0s."), server.take());
	}

	@Test
	void vlListsEachCheckOrSaysThereAreNone() {
		server.run("cmd staff /cg vl bob");
		assertEquals(Arrays.asList("[staff] [CheatGuard] bob has no violations."), server.take());
		// Adds three Speed violations straight through a Violations on the running plugin, with no
		// check involved.
		new Violations(Main.Instance).addVL(server.player("bob"), "Speed", 3);
		server.run("cmd staff /cg vl bob");
		assertEquals(Arrays.asList("[staff] [CheatGuard] bob - Speed: 3"), server.take());
	}

	@Test
	void reloadReadsTheEditedConfig() throws Exception {
		Path config = new File("target/test-root/command/plugins/CheatGuard/config.yml").toPath();
		String text = new String(Files.readAllBytes(config), StandardCharsets.UTF_8);
		// Lowers Timer's packet limit from 22 to 3, so four flying packets flag once the reload
		// has read the file.
		Files.write(config, text.replace("max-packets: 22", "max-packets: 3").getBytes(StandardCharsets.UTF_8));
		server.run("cmd staff /cg reload");
		assertEquals(Arrays.asList("[staff] [CheatGuard] The config has been reloaded."), server.take());
		server.run("flying bob", "flying bob", "flying bob", "flying bob");
		assertTrue(server.take().contains("[staff] [CheatGuard] bob failed Timer (Type A)"));
	}

	@Test
	void alertsSwitchAndTurnOnAndOff() {
		// Without an argument the command toggles, from on to off and back. With on or off it sets
		// the state.
		server.run("cmd staff /cg alerts", "cmd staff /cg alerts", "cmd staff /cg alerts off", "cmd staff /cg alerts on");
		assertEquals(Arrays.asList("[staff] [CheatGuard] Your alerts are now off.", "[staff] [CheatGuard] Your alerts are now on.",
				"[staff] [CheatGuard] Your alerts are now off.", "[staff] [CheatGuard] Your alerts are now on."), server.take());
	}

	@Test
	void anythingElseShowsTheHelp() {
		server.run("cmd staff /cg", "cmd staff /cg ping");
		List<String> out = server.take();
		// Bare /cg and /cg ping without a player each print the 8-line help, so the second block
		// begins at index 8 and ends at 15.
		assertEquals(16, out.size());
		assertEquals("[staff] [CheatGuard] Commands:", out.get(8));
		assertEquals("[staff] /cg alerts <on|off> - turns your alerts on or off", out.get(15));
	}

	@Test
	void unknownPlayerAndMissingPermission() {
		// Bob joined without op, so he gets the permission line instead of a violation list.
		server.run("cmd staff /cg ping nobody", "cmd staff /cg vl nobody", "cmd bob /cg vl staff");
		assertEquals(Arrays.asList("[staff] [CheatGuard] This player is not online.", "[staff] [CheatGuard] This player is not online.",
				"[bob] [CheatGuard] You do not have permission to use this command."), server.take());
	}
}
