package de.quavotro.cheatguard.checks.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import de.quavotro.cheatguard.checks.CheckTest;

class CriticalsTest extends CheckTest {

	// needs the mend of intConstants[2] (it was 20: the isFlying test never passed, so no hit was counted)
	@Test
	void criticalsACountsCriticalHitsAndFlagsTenWithTheSameFallDistance() {
		start("1.8", "join bob", "join cheat", "join legit");
		// a Criticals hack's mini-hop: up 0.0625, down again in the air, hit
		assertTrue(repeat(10, "move cheat 0.5 64 0.5", "move cheat 0.5 64.0625 0.5 air", "move cheat 0.5 64 0.5 air", "attack cheat bob")
				.contains(alert("cheat", "Criticals", "A")));
		// Ten hits fill the buffer and flag once, which adds 2 to the level.
		assertEquals(2, vl("cheat", "Criticals"));
		// the next buffer is full after ten more hits, not nine
		repeat(9, "move cheat 0.5 64 0.5", "move cheat 0.5 64.0625 0.5 air", "move cheat 0.5 64 0.5 air", "attack cheat bob");
		assertEquals(2, vl("cheat", "Criticals"));
		repeat(1, "move cheat 0.5 64 0.5", "move cheat 0.5 64.0625 0.5 air", "move cheat 0.5 64 0.5 air", "attack cheat bob");
		// The tenth hit of the new buffer flags and adds 2 more.
		assertEquals(4, vl("cheat", "Criticals"));
		// Legit's hop grows by 0.1 a hit (64.1 to 65.0), so no two hits share a fall distance.
		for (int i = 1; i <= 10; i++) run("move legit 0.5 64 0.5", "move legit 0.5 " + (64 + i / 10.0) + " 0.5 air", "move legit 0.5 64 0.5 air", "attack legit bob");
		assertEquals(0, vl("legit", "Criticals"));
	}
}
