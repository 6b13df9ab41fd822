package de.quavotro.cheatguard.checks.moving;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import de.quavotro.cheatguard.checks.CheckTest;

class FreecamTest extends CheckTest {

	@Test
	void freecamFlagsKeepAlivesWithoutFlyingPacketsForTwoSecondsWhileEnabled() throws IOException {
		start("1.8", "join cam", "join client", "move cam 0.5 64 0.5", "keepalive cam", "keepalive client");
		// the keep-alive's timer looks once a second; client sends a flying packet every half second, cam none
		for (int i = 0; i < 8; i++) run("flying client", "wait 10");
		assertTrue(server.output().contains("[staff] [CheatGuard] cam failed Freecam"));
		// Eight rounds of wait 10 at half a second each give cam four seconds without a flying
		// packet, so the once-a-second timer should flag at least twice.
		assertTrue(vl("cam", "Freecam") >= 2);
		assertEquals(0, vl("client", "Freecam"));

		// freecam.enabled off: a keep-alive starts no timer
		Path config = new File(server.plugin().getDataFolder(), "config.yml").toPath();
		String text = new String(Files.readAllBytes(config), StandardCharsets.UTF_8);
		// The multiline pattern starts at the freecam: line and lazily takes the first following
		// line starting with two spaces and enabled: that says true. Other sections' enabled keys
		// stay as they are. For example, "freecam:\n  max: 3\n  enabled: true" becomes "freecam:\n
		// max: 3\n  enabled: false".
		Files.write(config, text.replaceFirst("(?m)^(freecam:(\\n.*)*?\\n  enabled: )true", "$1false").getBytes(StandardCharsets.UTF_8));
		// At 50 ms per wait unit, wait 60 is three seconds, more than the two seconds that flag
		// while enabled.
		run("cmd staff /cg reload", "join off", "keepalive off", "wait 60");
		assertEquals(0, vl("off", "Freecam"));
	}
}
