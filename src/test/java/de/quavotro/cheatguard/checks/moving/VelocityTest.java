package de.quavotro.cheatguard.checks.moving;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import de.quavotro.cheatguard.checks.CheckTest;

class VelocityTest extends CheckTest {

	@Test
	void velocityAFlagsAPlayerWhoBarelyMovesRightAfterAHit() { // before the mend it neither ran nor flagged
		// the hit takes the last move (+z) as the knockback; carl moves 0.4 with it (and warms the path up)
		start("1.8", "join bob", "join carl", "move bob 0.5 64 0.8", "move carl 0.5 64 0.8", "attack staff carl", "move carl 0.5 64 1.2", "wait 1");
		// carl's move from 0.8 to 1.2 is the 0.4 that goes with the knockback.
		assertEquals(0, vl("carl", "Velocity"));
		// bob moves 0.01 within 60 ms of the hit: the first flag alerts, and so does the second
		run("attack staff bob", "move bob 0.5 64 0.81", "wait 3");
		assertEquals(2, vl("bob", "Velocity"));
		// A third hit and another 0.01 step, after the 150 ms of wait 3.
		assertTrue(run("attack staff bob", "move bob 0.5 64 0.82").contains(alert("bob", "Velocity", "A")));
	}
}
