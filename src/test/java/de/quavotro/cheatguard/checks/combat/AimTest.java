package de.quavotro.cheatguard.checks.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntFunction;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import de.quavotro.cheatguard.checks.CheckTest;

// "cheat" types each Aim check's input, "legit" its harmless twin; bob is hit.
class AimTest extends CheckTest {

	@BeforeEach
	void start() {
		// Both stand at the same spot looking at yaw 0, pitch 0, so the first turn packet is
		// measured from there.
		start("1.8", "join bob", "join cheat", "join legit", "move cheat 0.5 64 0.5 0 0", "move legit 0.5 64 0.5 0 0", "wait 1");
	}

	// n position-look packets at 0.5 64 0.5, the i-th (from 1) looking "YAW PITCH" = look(i), a tick after every 5th
	private List<String> turn(String name, int n, IntFunction<String> look) {
		List<String> lines = new ArrayList<>();
		for (int i = 1; i <= n; i++) {
			lines.add("move " + name + " 0.5 64 0.5 " + look.apply(i));
			if (i % 5 == 0) lines.add("wait 1");
		}
		return run(lines.toArray(new String[0]));
	}

	@Test
	void aimAFlagsYawOnlyTurningAfterAHitButNotInCreative() {
		// Only legit is in creative. Both hit bob first, because A looks at turning after a hit.
		run("set legit gamemode creative", "attack cheat bob", "attack legit bob");
		assertTrue(turn("cheat", 50, i -> i + " 0").contains(alert("cheat", "Aim", "A")));
		turn("legit", 50, i -> i + " 0");
		assertEquals(0, vl("legit", "Aim"));
	}

	@Test
	void aimBFlagsATurnSpeedThatCreepsByTinySteps() {
		run("attack cheat bob", "attack legit bob");
		// The yaw steps are 1, 1.05, 1.1 … 1.3, each 0.05 larger than the last. Legit's steps stay
		// at exactly 1.
		String[] creeping = { "1", "2.05", "3.15", "4.3", "5.5", "6.75", "8.05" };
		assertTrue(turn("cheat", 7, i -> creeping[i - 1] + " 0").contains(alert("cheat", "Aim", "B")));
		turn("legit", 7, i -> i + " 0");
		assertEquals(0, vl("legit", "Aim"));
	}

	@Test
	void aimCFlagsTenWholeDegreePitchStepsInARow() {
		// Cheat's pitch steps by 1, legit's by 0.5.
		assertTrue(turn("cheat", 12, i -> "0 " + i).contains(alert("cheat", "Aim", "C")));
		turn("legit", 12, i -> "0 " + i * 0.5);
		assertEquals(0, vl("legit", "Aim"));
		// look packets, which carry only the rotation, count too
		for (int i = 7; i <= 19; i++) server.run("look legit 0 " + i);
		assertTrue(server.take().contains(alert("legit", "Aim", "C")));
	}

	@Test
	void aimDFlagsTwentyYawTurnsWithTheSamePitch() {
		// Yaw grows 5 a packet while pitch stays at 0. Legit's pitch changes by 0.5 each time.
		assertTrue(turn("cheat", 24, i -> i * 5 + " 0").contains(alert("cheat", "Aim", "D")));
		turn("legit", 24, i -> i * 5 + " " + i * 0.5);
		assertEquals(0, vl("legit", "Aim"));
		// the harmless turns leave the streak at 0, not below it
		assertTrue(turn("legit", 24, i -> 120 + i * 5 + " 12").contains(alert("legit", "Aim", "D")));
	}

	@Test
	void aimGFlagsAPitchStepThatDropsToATinyOne() {
		// Cheat's pitch steps 0.07 and then only 0.01. Legit's second step is 0.93.
		assertTrue(run("attack cheat bob", "move cheat 0.5 64 0.5 5 0.07", "move cheat 0.5 64 0.5 11 0.08").contains(alert("cheat", "Aim", "G")));
		run("attack legit bob", "move legit 0.5 64 0.5 5 0.07", "move legit 0.5 64 0.5 11 1");
		assertEquals(0, vl("legit", "Aim"));
	}

	@Test
	void aimHFlagsASnapOfMoreThan50DegreesThatStopsDead() {
		// a warm-up hit and turn; the snap must come within 200 ms of the next hit
		run("attack cheat bob", "move cheat 0.5 64 0.5 5 0", "attack legit bob", "move legit 0.5 64 0.5 5 0", "wait 5");
		// Yaw goes from 5 to 95 (90 degrees), then only 5 more. Legit keeps turning another 35.
		assertTrue(run("attack cheat bob", "move cheat 0.5 64 0.5 95 0", "move cheat 0.5 64 0.5 100 0").contains(alert("cheat", "Aim", "H")));
		run("attack legit bob", "move legit 0.5 64 0.5 95 0", "move legit 0.5 64 0.5 130 0");
		assertEquals(0, vl("legit", "Aim"));
	}

	@Test
	void aimIFlagsTheSameWholeTurnFromHitToHitAndAlertsTheFirstTime() {
		// Both turns between hits are 10 whole degrees. Legit turns 10, 15 and 20.
		assertTrue(run("attack cheat bob", "move cheat 0.5 64 0.5 10 0", "attack cheat bob", "move cheat 0.5 64 0.5 20 0", "attack cheat bob")
				.contains(alert("cheat", "Aim", "I")));
		assertEquals(1, vl("cheat", "Aim"));
		run("attack legit bob", "move legit 0.5 64 0.5 10 0", "attack legit bob", "move legit 0.5 64 0.5 25 0", "attack legit bob",
				"move legit 0.5 64 0.5 45 0", "attack legit bob");
		assertEquals(0, vl("legit", "Aim"));
	}

	// ten steady looks at yaw -45, then half turns to yaw and back (AimK sees the yaw of the packet before)
	private List<String> halfTurns(String name, int yaw) {
		turn(name, 10, i -> "-45 0");
		turn(name, 2, i -> yaw + " 0");
		run("wait 5");
		turn(name, 2, i -> yaw + " 0");
		return turn(name, 2, i -> "-45 0");
	}

	@Test
	void aimKFlagsAnExactHalfTurnAfterSlowAim() {
		List<String> out = halfTurns("cheat", 135);
		assertTrue(out.contains(alert("cheat", "Aim", "K")), out.toString());
		assertEquals(2, vl("cheat", "Aim"));
		halfTurns("legit", 100);
		assertEquals(0, vl("legit", "Aim"));
	}
}
