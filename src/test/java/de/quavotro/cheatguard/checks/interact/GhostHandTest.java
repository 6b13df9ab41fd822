package de.quavotro.cheatguard.checks.interact;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import de.quavotro.cheatguard.checks.CheckTest;

class GhostHandTest extends CheckTest {

	@Test
	void ghostHandAFlagsBreakingABedThePlayerDoesNotLookAt() {
		start("1.8", "join bob", "block 0 63 0 bed_block");
		// looking down at the bed under the feet passes
		run("look bob 0 90", "dig bob 0 63 0");
		// so does looking at a bed 4 blocks away, in reach
		run("block 0 64 4 bed_block", "look bob 0 18.5", "dig bob 0 64 4");
		assertEquals(0, vl("bob", "GhostHand"));
		// looking up: the first flag alerts, and so does one 150 ms later
		run("block 0 63 0 bed_block", "look bob 0 -90", "dig bob 0 63 0", "block 0 63 0 bed_block", "wait 3");
		List<String> out = run("dig bob 0 63 0");
		assertTrue(out.contains(alert("bob", "GhostHand", "A")), out.toString());
		// 6 is the level of the two flags.
		assertEquals(6, vl("bob", "GhostHand"));
	}
}
