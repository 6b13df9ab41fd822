package de.quavotro.cheatguard.checks.interact;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import de.quavotro.cheatguard.checks.CheckTest;

class FastBowTest extends CheckTest {

	@Test
	void fastBowFlagsFullShotsUnder700msApart() {
		start("1.8", "join bob");
		// a full draw a second after the last shot passes
		run("shoot bob 1", "wait 20", "shoot bob 1");
		assertEquals(0, vl("bob", "FastBow"));
		// the first flag alerts, and so does one 150 ms later
		run("wait 20", "shoot bob 1", "shoot bob 1", "wait 3");
		List<String> out = run("shoot bob 1");
		assertTrue(out.contains("[staff] [CheatGuard] bob failed FastBow"), out.toString());
		assertEquals(4, vl("bob", "FastBow"));
	}
}
