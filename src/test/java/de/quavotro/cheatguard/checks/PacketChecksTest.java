package de.quavotro.cheatguard.checks;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class PacketChecksTest extends CheckTest {

	@BeforeEach
	void start() {
		// The parameterized test calls start again with its own version, so its server runs that
		// version.
		start("1.8", "join bob");
	}

	@ParameterizedTest
	@ValueSource(strings = { "1.8", "1.12" })
	void timerAFlagsMoreThan22FlyingPacketsOfAnyKindInOneSecond(String version) {
		start(version, "join bob");
		// 11 rounds of two packets are 22, which is not yet above the limit. The look packet is
		// the 23rd.
		assertFalse(repeat(11, "flying bob", "move bob 0.5 64 0.5").contains(alert("bob", "Timer", "A")));
		run("join carl"); // leaves bob's count alone
		assertTrue(run("look bob 0 0").contains(alert("bob", "Timer", "A")));
	}

	@Test
	void timerBFlagsABalanceAbove150msAndFloorsItAtMinus1000() {
		assertFalse(repeat(4, "flying bob").contains(alert("bob", "Timer", "B")));
		assertTrue(run("flying bob").contains(alert("bob", "Timer", "B")));
		// two idle seconds leave the balance at -1000, not -1950: 29 quick packets bring it above 150 again
		run("wait 45");
		assertTrue(repeat(30, "flying bob").contains(alert("bob", "Timer", "B")));
	}

	@Test
	void killAuraMFlagsTenPositionLooksInARowUnder5ms() {
		// the check runs on real time: a burst that a busy machine slows down past 5 ms a packet is tried again
		boolean flagged = false;
		for (int burst = 0; burst < 5 && !flagged; burst++) {
			// The tick before each burst puts a gap of at least 50 ms ahead of it, so an earlier
			// streak cannot carry over.
			run("move bob 0.5 64 0.5", "wait 1");
			flagged = repeat(11, "move bob 0.5 64 0.5 10 0").contains(alert("bob", "KillAura", "M"));
		}
		assertTrue(flagged);
		run("wait 5");
		// A tick between moves makes every gap far longer than 5 ms, so no run of ten forms.
		assertFalse(repeat(11, "move bob 0.5 64 0.5 10 0", "wait 1").contains(alert("bob", "KillAura", "M")));
	}
}
