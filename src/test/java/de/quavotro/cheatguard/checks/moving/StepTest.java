package de.quavotro.cheatguard.checks.moving;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import de.quavotro.cheatguard.checks.CheckTest;

class StepTest extends CheckTest {

	@BeforeEach
	void start() {
		// Yaw 0 faces south, +z; carl stands five blocks east, so his blocks never touch bob's
		// column.
		start("1.8", "join bob", "join carl", "look bob 0 0", "move carl 5.5 64 0.5", "look carl 0 0");
	}

	// walks up three blocks to the south, one block per move
	private List<String> climb(String name, int x) {
		// For i = 1 stone goes at y 64, z 1 and the player moves to y 65, z 1.5: each move rises a
		// full block onto the new stone.
		for (int i = 1; i <= 3; i++) server.run("block " + x + " " + (63 + i) + " " + i + " STONE", "move " + name + " " + (x + 0.5) + " " + (64 + i) + " " + (i + 0.5));
		return server.take();
	}

	@Test
	void stepAAlertsOnThreeFullBlockStepsUp() { // before the mend its flag never alerted
		assertTrue(climb("bob", 0).contains(alert("bob", "Step", "A")));
		// Creative mode exempts carl's identical climb.
		run("set carl gamemode creative");
		climb("carl", 5);
		assertEquals(0, vl("carl", "Step"));
		// the same climb to the east, with the yaw reported as -90
		run("join east", "move east 10.5 64 0.5 -90 0");
		for (int i = 1; i <= 3; i++) server.run("block " + (10 + i) + " " + (63 + i) + " 0 STONE", "move east " + (10.5 + i) + " " + (64 + i) + " 0.5");
		assertTrue(server.take().contains(alert("east", "Step", "A")));
	}

	@Test
	void stepBFlagsAFullBlockStepAgainstABlock() {
		assertTrue(run("block 0 64 1 STONE", "move bob 0.5 65 1.5").contains(alert("bob", "Step", "B")));
		run("block 5 64 1 STEP", "move carl 5.5 64.5 1.5"); // half a block onto a slab
		assertEquals(0, vl("carl", "Step"));
		// facing east with the yaw reported as -90, the block checked is the one to the east
		assertTrue(run("join east", "move east 10.5 64 0.5 -90 0", "block 11 64 0 STONE", "move east 10.5 65 0.5").contains(alert("east", "Step", "B")));
	}
}
