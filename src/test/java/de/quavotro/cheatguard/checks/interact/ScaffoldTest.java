package de.quavotro.cheatguard.checks.interact;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import de.quavotro.cheatguard.checks.CheckTest;

class ScaffoldTest extends CheckTest {

	@BeforeEach
	void start() {
		start("1.8", "join bob");
	}

	@Test
	void scaffoldAFlagsBridgingUnderTheFeetWhileLookingAhead() {
		// looking straight down at the placed blocks passes
		run("look bob 0 90", "move bob 0.5 65 0.5 air", "place bob 0 64 0 stone", "move bob 0.5 65 1.5 air", "place bob 0 64 1 stone");
		assertEquals(0, vl("bob", "Scaffold"));
		// looking straight ahead: the view meets only air; the first flag alerts
		run("look bob 0 0", "move bob 0.5 65 2.5 air", "place bob 0 64 2 stone", "move bob 0.5 65 3.5 air");
		List<String> out = run("place bob 0 64 3 stone");
		assertTrue(out.contains(alert("bob", "Scaffold", "A")), out.toString());
		assertEquals(3, vl("bob", "Scaffold"));
	}

	@Test
	void scaffoldBFlagsFivePlacesLookingDownRightAfterATurnOrAfterOneMoveEach() {
		// The 150 ms wait puts the last turn well back before the places.
		run("look bob 0 80", "wait 3");
		// three moves before each place, the last turn long ago, passes
		for (int i = 1; i <= 5; i++) run("move bob 0.5 64 0.6", "move bob 0.5 64 0.7", "move bob 0.5 64 0.8", "place bob " + i + " 64 0 stone");
		assertEquals(0, vl("bob", "Scaffold"));
		// a turn of more than 5 degrees just before each place: the first flag alerts
		for (int i = 1; i <= 5; i++) run("look bob 0 90", "look bob 0 80", "look bob 0 90", "place bob " + i + " 65 0 stone");
		assertEquals(2, vl("bob", "Scaffold"));
		// one move before each place: a flag 250 ms later alerts
		run("wait 5");
		for (int i = 1; i <= 5; i++) run("move bob 0.5 64 0." + (i + 5), "place bob " + i + " 66 0 stone");
		assertTrue(server.output().contains(alert("bob", "Scaffold", "B")));
		assertEquals(4, vl("bob", "Scaffold"));
	}
}
