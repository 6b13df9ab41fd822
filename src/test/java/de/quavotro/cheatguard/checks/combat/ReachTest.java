/*
 * Checks Reach type A on a 1.8 server: alice's hits on a still bob close by leave her level at 0,
 * and five hits from farther away flag.
 */
package de.quavotro.cheatguard.checks.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import de.quavotro.cheatguard.checks.CheckTest;

class ReachTest extends CheckTest {

	@Test
	void aFlagsFiveHitsOnAStillTargetBeyond3Point1() {
		start("1.8", "join alice", "join bob");
		// bob stands still (his velocity 0) 2.5 away: 2.2 after the 0.3 hitbox, legit
		run("move bob 0.5 64 3", "move bob 0.5 64 3");
		repeat(6, "attack alice bob");
		assertEquals(0, vl("alice", "Reach"));
		// 4.5 away: 4.2 > 3.1, five of those flag
		run("move bob 0.5 64 5", "move bob 0.5 64 5");
		repeat(5, "attack alice bob");
		assertEquals(2, vl("alice", "Reach"));
		// A pause of three ticks comes before the batch whose alert is asserted.
		run("wait 3");
		assertTrue(repeat(5, "attack alice bob").contains(alert("alice", "Reach", "A")));
	}
}
