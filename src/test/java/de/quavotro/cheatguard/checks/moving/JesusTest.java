package de.quavotro.cheatguard.checks.moving;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import de.quavotro.cheatguard.checks.CheckTest;

class JesusTest extends CheckTest {

	@BeforeEach
	void start() {
		// Water fills x -2 to 4 and z -2 to 2 at y 63, just under feet at 64; carl's z 5.5 lies
		// outside it.
		start("1.8", "join bob", "join carl", "fill -2 63 -2 4 63 2 WATER");
	}

	// five steps of 0.2 in x, 50 ms apart, at these heights
	private List<String> walk(String name, double z, double... ys) {
		// x runs 0.7, 0.9, 1.1, 1.3, 1.5.
		for (int i = 0; i < ys.length; i++) server.run("move " + name + " " + (7 + 2 * i) / 10.0 + " " + ys[i] + " " + z, "wait 1");
		return server.take();
	}

	@Test
	void jesusAFlagsFiveStepsOnTheWaterSurface() {
		assertTrue(walk("bob", 0.5, 64, 64, 64, 64, 64).contains(alert("bob", "Jesus", "A")));
		// the same steps over stone count as legit
		walk("carl", 5.5, 64, 64, 64, 64, 64);
		assertEquals(0, vl("carl", "Jesus"));
		// and so do steps along the shore, with the stone at z 1 under the player's edge
		run("join dave", "fill -2 63 1 4 63 1 STONE");
		walk("dave", 0.8, 64, 64, 64, 64, 64);
		assertEquals(0, vl("dave", "Jesus"));
	}

	@Test
	void jesusBFlagsFiveLevelStepsInTheTopWaterBlock() {
		run("fill -2 64 -2 4 64 2 WATER");
		assertTrue(walk("bob", 0.5, 64, 64, 64, 64, 64).contains(alert("bob", "Jesus", "B")));
		// swimming with a bob of 0.1 counts as legit
		walk("carl", 0.5, 64.1, 64, 64.1, 64, 64.1);
		assertEquals(0, vl("carl", "Jesus"));
	}
}
