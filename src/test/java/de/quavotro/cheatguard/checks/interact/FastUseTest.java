package de.quavotro.cheatguard.checks.interact;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import de.quavotro.cheatguard.checks.CheckTest;

class FastUseTest extends CheckTest {

	@Test
	void fastUseFlagsEatingSoonerThan1400msAfterTheClick() {
		start("1.8", "join bob", "set bob item bread");
		// eating 32 ticks after the right click passes
		run("interact bob right_click_air", "wait 32", "eat bob");
		assertEquals(0, vl("bob", "FastUse"));
		// the first flag alerts, and so does one 150 ms later
		run("interact bob right_click_air", "eat bob", "wait 3");
		List<String> out = run("eat bob");
		assertTrue(out.contains("[staff] [CheatGuard] bob failed FastUse"), out.toString());
		assertEquals(4, vl("bob", "FastUse"));
	}
}
