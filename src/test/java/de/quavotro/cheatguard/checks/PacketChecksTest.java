package de.quavotro.cheatguard.checks;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class PacketChecksTest extends CheckTest {

	@BeforeEach
	void start() {
		start("1.8", "join bob");
	}

	@Test
	void timerAFlagsMoreThan22FlyingPacketsInOneSecond() {
		assertFalse(repeat(22, "flying bob").contains(alert("bob", "Timer", "A")));
		assertTrue(run("flying bob").contains(alert("bob", "Timer", "A")));
	}

	@Test
	void timerBFlagsABalanceAbove150msAndFloorsItAtMinus1000() {
		assertFalse(repeat(4, "flying bob").contains(alert("bob", "Timer", "B")));
		assertTrue(run("flying bob").contains(alert("bob", "Timer", "B")));
		// two idle seconds leave the balance at -1000, not -1950: 26 quick packets bring it above 150 again
		run("wait 45");
		assertTrue(repeat(27, "flying bob").contains(alert("bob", "Timer", "B")));
	}

	@Test
	void killAuraMFlagsTenPositionLooksInARowUnder5ms() {
		run("move bob 0.5 64 0.5", "wait 1");
		List<String> out = repeat(11, "move bob 0.5 64 0.5 10 0");
		assertTrue(out.contains(alert("bob", "KillAura", "M")), out.toString());
		run("wait 5");
		assertFalse(repeat(11, "move bob 0.5 64 0.5 10 0", "wait 1").contains(alert("bob", "KillAura", "M")));
	}
}
