package de.quavotro.cheatguard.checks.interact;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import de.quavotro.cheatguard.checks.CheckTest;

class NoFallTest extends CheckTest {

	@BeforeEach
	void start() {
		start("1.8", "join bob", "move bob 0.5 64 0.5"); // Canceling keeps 0.5 64 0.5 as the last ground
	}

	private void rise(String air) {
		// Five moves from 65 up to 65.4, sent with the ground flag off when `air` is " air".
		for (String y : new String[] {"65", "65.1", "65.2", "65.3", "65.4"}) run("move bob 0.5 " + y + " 0.5" + air);
	}

	private void hover() {
		// Eight sideways moves of 0.1 at height 70 in the air, never falling.
		for (String x : new String[] {"0.5", "0.6", "0.7", "0.8", "0.9", "1.0", "1.1", "1.2"}) run("move bob " + x + " 70 0.5 air");
	}

	@Test
	void noFallAFlagsDropsWithoutAFallDistanceButNotAVanillaFallOffALedge() {
		// up 0.7 and down 0.7 in the air, then onto the ground: each drop has no fall distance yet, each landing has one
		String[] hop = {"move bob 0.5 64.7 0.5 air", "move bob 0.5 64 0.5 air", "move bob 0.5 64 0.5"};
		repeat(5, hop); // the fifth drop flags (5 failed, 4 legit)
		assertEquals(2, vl("bob", "NoFall"));
		// Canceling puts bob back on his last ground.
		assertTrue(run("wait 3").contains("* bob teleported to 0.50 64.00 0.50"));
		assertTrue(repeat(5, hop).contains(alert("bob", "NoFall", "A")));
		assertEquals(4, vl("bob", "NoFall"));

		// The stone column's top is at y 70. Carl walks to x 5.5 on it and steps off at x 6.
		run("join carl", "fill 3 64 0 5 69 2 stone", "move carl 4.5 70 1.5", "move carl 5.5 70 1.5");
		for (double y = 70, motion = 0; y > 64; ) { // off the ledge, falling at vanilla speed
			// The first steps are -0.0784 (to 69.9216) and -0.155232 (to about 69.766). The last
			// move is clamped to 64 and sent with the ground flag on.
			motion = (motion - 0.08) * 0.98;
			y = Math.max(64, y + motion);
			run("move carl 6 " + y + " 1.5" + (y > 64 ? " air" : ""));
		}
		assertEquals(0, vl("carl", "NoFall"));
	}

	@Test
	void noFallBFlagsTheGroundFlagAwayFromTheGround() {
		// rising with the ground flag off passes
		rise(" air");
		assertEquals(0, vl("bob", "NoFall"));
		// with it on: the third move without a block below flags and alerts; so does the next one 150 ms later
		run("move bob 0.5 64 0.5");
		rise("");
		// After 150 ms, one more move with the ground flag on.
		List<String> out = run("wait 3", "move bob 0.5 65.5 0.5");
		assertTrue(out.contains(alert("bob", "NoFall", "B")), out.toString());
		assertEquals(4, vl("bob", "NoFall"));
	}

	@Test
	void noFallCFlagsADropOfMoreThan4BlocksInOneMove() {
		// A 3-block drop passes.
		run("move bob 0.5 70 0.5 air", "move bob 0.5 67 0.5 air");
		assertEquals(0, vl("bob", "NoFall"));
		// A 5-block drop flags. The 200 ms wait lets the second one alert.
		run("move bob 0.5 70 0.5 air", "move bob 0.5 65 0.5 air", "wait 4", "move bob 0.5 70 0.5 air");
		List<String> out = run("move bob 0.5 65 0.5 air");
		assertTrue(out.contains(alert("bob", "NoFall", "C")), out.toString());
		assertEquals(6, vl("bob", "NoFall"));
	}

	@Test
	void noFallDFlagsSevenMovesInTheAirWithoutFalling() {
		// a real fall adds to the fall distance on every move and passes (NoFallA, B and C too)
		run("move bob 0.5 70 0.5 air");
		// Eleven steps of 0.5, from 69.5 down to 64.5, then the landing at 64.
		for (double y = 69.5; y > 64; y -= 0.5) run("move bob 0.5 " + y + " 0.5 air");
		run("move bob 0.5 64 0.5");
		assertEquals(0, vl("bob", "NoFall"));
		// hovering: the first flag alerts, and so does one 200 ms later
		hover();
		run("wait 4");
		hover();
		assertTrue(server.output().contains(alert("bob", "NoFall", "D")));
		assertEquals(4, vl("bob", "NoFall"));
	}

	@Test
	void aNoFallFlagSetsThePlayerBackUntilNofallCancelIsOff() throws IOException {
		// A 5-block drop flags, and the set-back goes to the last ground.
		List<String> out = run("move bob 0.5 70 0.5 air", "move bob 0.5 65 0.5 air", "wait 1");
		assertTrue(out.contains("* bob teleported to 0.50 64.00 0.50"), out.toString());
		File config = new File(server.plugin().getDataFolder(), "config.yml");
		String yaml = new String(Files.readAllBytes(config.toPath()), UTF_8);
		// (?s) lets .*? cross lines, so the first "cancel: true" after "nofall:" becomes false.
		Files.write(config.toPath(), yaml.replaceFirst("(?s)(nofall:.*?cancel:) true", "$1 false").getBytes(UTF_8));
		// Staff is an op, so the reload runs.
		run("cmd staff /cg reload");
		out = run("move bob 0.5 70 0.5 air", "move bob 0.5 65 0.5 air", "wait 1");
		assertFalse(out.stream().anyMatch(line -> line.startsWith("* bob teleported")), out.toString());
		// The drops still flag with cancel off: 6 is two flags. Only the set-back stops.
		assertEquals(6, vl("bob", "NoFall"));
	}
}
