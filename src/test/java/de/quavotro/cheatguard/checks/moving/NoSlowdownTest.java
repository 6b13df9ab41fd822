package de.quavotro.cheatguard.checks.moving;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import de.quavotro.cheatguard.checks.CheckTest;

class NoSlowdownTest extends CheckTest {

	@Test
	void flagsGroundStepsOver015WhileBlocking() {
		start("1.8", "join bob", "set bob blocking true");
		// Steps of 0.1 stay under the 0.15 limit while blocking.
		run("move bob 0.5 64 0.6", "move bob 0.5 64 0.7");
		assertEquals(0, vl("bob", "NoSlowdown"));
		// steps of 0.2: the first flag alerts, and so does the next one 150 ms later
		run("move bob 0.5 64 0.9", "wait 3");
		// Only the step to 0.9 has counted so far; wait 3 is the 150 ms.
		assertEquals(1, vl("bob", "NoSlowdown"));
		assertTrue(run("move bob 0.5 64 1.1").contains("[staff] [CheatGuard] bob failed NoSlowdown"));
	}
}
