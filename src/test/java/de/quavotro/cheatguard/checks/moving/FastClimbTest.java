package de.quavotro.cheatguard.checks.moving;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import de.quavotro.cheatguard.checks.CheckTest;

class FastClimbTest extends CheckTest {

	// eight rises in a row in the air, each `step` high, up the ladder from `y`
	private List<String> climb(String player, double y, double step) {
		// The z and x stay at 0.5, the ladder column. The y goes y + step … y + 8 × step.
		for (int i = 1; i <= 8; i++) server.run("move " + player + " 0.5 " + (y + i * step) + " 0.5 air");
		return server.take();
	}

	@Test
	void fastClimbFlagsSevenRisesAbove02OnALadderButNotAVanillaClimb() {
		// The ladder fills x 0, z 0 from y 64 to 75. 45 ticks are 2250 ms, past the skipped 2000.
		start("1.8", "join climb", "join slow", "fill 0 64 0 0 75 0 ladder", "move climb 0.5 64 0.5", "move slow 0.5 64 0.5",
				"wait 45"); // the first 2000 ms after the first move are skipped
		climb("climb", 64, 0.5); // the first rise is from the ground
		assertEquals(1, vl("climb", "FastClimb"));
		run("wait 3");
		// Rises from 68.5 to 72 after 150 ms.
		assertTrue(climb("climb", 68, 0.5).contains("[staff] [CheatGuard] climb failed FastClimb"));
		assertEquals(2, vl("climb", "FastClimb"));

		// Steps of 0.1 stay below 0.2.
		climb("slow", 64, 0.1);
		assertEquals(0, vl("slow", "FastClimb"));
	}
}
