package de.quavotro.cheatguard.checks.moving;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.Location;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import de.quavotro.cheatguard.checks.CheckTest;

class SpeedTest extends CheckTest {

	@BeforeEach
	void start() {
		start("1.8", "join bob", "join carl");
	}

	// a move by dx in x to height y: on the ground at 64, in the air above
	private void step(String name, double dx, double y) {
		Location l = server.player(name).getLocation();
		// Heights above 64 are sent as in the air, so only a move to 64 lands; z stays where it
		// was.
		server.run("move " + name + " " + (l.getX() + dx) + " " + y + " " + l.getZ() + (y > 64 ? " air" : ""));
	}

	private List<String> steps(String name, double dx, int times) {
		for (int i = 0; i < times; i++) step(name, dx, 64);
		return server.take();
	}

	// three hops, each landing 0.1 + 4 x run before the next take-off, then that take-off
	private List<String> longJumps(String name, double run) {
		for (int i = 0; i < 3; i++) {
			// Up, peak, down and land, 0.1 in x each.
			for (double y : new double[] {64.42, 65.25, 64.6, 64}) step(name, 0.1, y);
			for (int j = 0; j < 4; j++) step(name, run, 64);
		}
		// This last take-off closes the third hop's run, so that run gets measured.
		step(name, 0.1, 64.42);
		return server.take();
	}

	// three hops in place up to these heights and back to 64, then a move that stands
	private List<String> hops(String name, double... ys) {
		for (int i = 0; i < 3; i++) {
			for (double y : ys) step(name, 0, y);
			step(name, 0, 64);
		}
		step(name, 0, 64);
		return server.take();
	}

	@Test
	void speedBFlagsThreeJumpsOf4BlocksFromTheLastLanding() {
		// past the 1.5 s start, then past the 2 s of bypass and last flag
		run("move bob 0.6 64 0.5", "move carl 0.6 64 2.5", "wait 32", "move bob 0.7 64 0.5", "move carl 0.7 64 2.5", "wait 42");
		// wait 32 and 42 are 1.6 s and 2.1 s; bob covers 4 x 1.0 + 0.1 = 4.1 blocks from landing
		// to take-off, carl 4 x 0.6 + 0.1 = 2.5.
		assertTrue(longJumps("bob", 1.0).contains(alert("bob", "Speed", "B")));
		longJumps("carl", 0.6); // 2.5 blocks: legit
		assertEquals(0, vl("carl", "Speed"));
	}

	@Test
	void speedCFlagsStepsThatMissPositionPlusVelocityBy06To09() {
		// steps of 2.5 end 0.75 from position + 0.7 x velocity from the third on: five of them flag
		steps("bob", 2.5, 7);
		run("wait 3"); // the setback puts bob a step back, so the next step passes; five more alert
		assertEquals(1, vl("bob", "Speed"));
		assertTrue(steps("bob", 2.5, 6).contains(alert("bob", "Speed", "C")));
		// A 0.25 step misses position + 0.7 x velocity by only 0.075, far below 0.6.
		steps("carl", 0.25, 30);
		assertEquals(0, vl("carl", "Speed"));
	}

	@Test
	void speedEFlagsThreeWalkingHopsOutsideTheHeightBand() {
		// past the 3 s start; the next ground move records the landing height
		run("move bob 0.5 64 0.6", "move carl 0.5 64 2.6", "wait 62", "move bob 0.5 64 0.7", "move carl 0.5 64 2.7");
		// hops of 0.5 up and down: the third landing flags (weight 2), and so does the sixth
		hops("bob", 64.5);
		run("wait 5");
		assertEquals(2, vl("bob", "Speed"));
		assertTrue(hops("bob", 64.5).contains(alert("bob", "Speed", "E")));
		for (int i = 0; i < 2; i++) { // six vanilla jumps, 2.08 up and down: inside 2.0-2.15
			hops("carl", 64.42, 64.7532, 65.0013, 65.1661, 65.2492, 65.2522, 65.1768, 65.0245, 64.7969, 64.4955, 64.1218);
		}
		assertEquals(0, vl("carl", "Speed"));
	}

	@Test
	void speedGFlagsLevelStepsOver03FromTheTenthOnAtAStreakOf15() {
		// walking steps of 0.5: the 24th flags, and so does the 25th
		steps("bob", 0.5, 24);
		run("wait 3");
		assertEquals(1, vl("bob", "Speed"));
		assertTrue(steps("bob", 0.5, 1).contains(alert("bob", "Speed", "G")));
		run("set carl sprinting true"); // a sprint may go 0.4
		// 0.375 is over the walking 0.3 but under the sprint's 0.4.
		steps("carl", 0.375, 30);
		assertEquals(0, vl("carl", "Speed"));
	}
}
