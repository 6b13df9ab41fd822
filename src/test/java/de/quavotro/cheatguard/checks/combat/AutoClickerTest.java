package de.quavotro.cheatguard.checks.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import de.quavotro.cheatguard.checks.CheckTest;

class AutoClickerTest extends CheckTest {

	// 1.12 counts main-hand clicks only, 1.8 skips getHand(). Clicking on every tick, some click comes 1.0-1.25 s
	// after the window opened however slow the machine, and counts the window's clicks.
	@ParameterizedTest
	@ValueSource(strings = { "1.8", "1.12" })
	void autoClickerBFlags17ClicksInASecond(String version) {
		start(version, "join cheat", "join legit", "swing legit", "wait 1"); // a warm-up click
		assertTrue(repeat(22, "swing cheat", "swing cheat", "wait 1").contains(alert("cheat", "AutoClicker", "B"))); // 40 clicks a second
		assertEquals(2, vl("cheat", "AutoClicker"));
		repeat(12, "swing legit", "wait 2"); // 10 clicks a second
		assertEquals(0, vl("legit", "AutoClicker"));
	}

	@Test
	void autoClickerCFlagsAClickRhythmThatIsRegularButNotConstant() {
		start("1.8", "join cheat", "join legit");
		// intervals of 50 and 100 ms by turns: the mean deviation stays at 24 ms
		repeat(43, "flying cheat", "swing cheat", "flying cheat", "flying cheat", "swing cheat");
		assertEquals(1, vl("cheat", "AutoClicker"));
		// Waiting 3 ticks (150 ms) lets the next flag alert.
		assertTrue(run("wait 3", "flying cheat", "swing cheat").contains(alert("cheat", "AutoClicker", "C")));
		// a constant interval of 100 ms: the deviation falls to 0
		repeat(100, "flying legit", "flying legit", "swing legit");
		assertEquals(0, vl("legit", "AutoClicker"));
	}
}
