/*
 * Feeds the Fly checks scripted moves on a 1.8 server: bob sends each type's input and ok a
 * harmless or exempt twin, and each test then reads the alerts and levels. The FlyL test adds its
 * own move listener to inspect event positions. The last test edits config.yml and reloads to turn
 * set-backs off.
 */
package de.quavotro.cheatguard.checks.moving;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import de.quavotro.cheatguard.checks.CheckTest;

class FlyTest extends CheckTest {

	@BeforeEach
	void start() {
		start("1.8", "join bob", "join ok", "move bob 0.5 64 0.5", "move ok 0.5 64 0.5");
	}

	// moves in the air from (x, y) by (dx, dy) each, `times` times
	private List<String> air(String player, double x, double y, double dx, double dy, int times) {
		// The i-th move goes to the start plus i steps, so no move repeats the start; every move
		// carries the air flag, and the output is taken once at the end.
		for (int i = 1; i <= times; i++) server.run("move " + player + " " + (x + i * dx) + " " + (y + i * dy) + " 0.5 air");
		return server.take();
	}

	// a drop from 70.5 to 68.5, then three glides of one block sideways, each sinking `sink`
	private List<String> glide(String player, double sink) {
		// The glide begins at 68.5 after a two-block drop and moves x by 1 a step; with sink 0.1,
		// y goes 68.4, 68.3, 68.2.
		run("move " + player + " 0.5 70.5 0.5 air", "move " + player + " 0.5 68.5 0.5 air");
		return air(player, 0.5, 68.5, 1, -sink, 3);
	}

	@Test
	void flyBFlagsSevenRisesOfHalfABlockInTheAirButNotWithAllowFlight() {
		run("set ok allowflight true", "set ok flying true", "wait 45");
		// the first two rises start above stone, the next seven count
		assertTrue(air("bob", 0.5, 64, 0, 0.5, 9).contains(alert("bob", "Fly", "B")));
		// Nine rises of 0.5 take bob from 64 to 68.5.
		assertEquals(1, vl("bob", "Fly"));

		air("ok", 0.5, 64, 0, 0.5, 9);
		assertEquals(0, vl("ok", "Fly"));
	}

	@Test
	void flyCFlagsAGlideThatSinksLessThan015ButNotAFall() {
		run("wait 25");
		assertTrue(glide("bob", 0.1).contains(alert("bob", "Fly", "C")));
		assertEquals(1, vl("bob", "Fly"));

		glide("ok", 0.5);
		assertEquals(0, vl("ok", "Fly"));
		// nor a glide along a wall on the +z side
		run("fill 0 60 1 5 75 1 stone");
		// The wall spans x 0 to 5 at z 1, beside every glide point at z 0.5, and exempts the slow
		// sink that flagged bob.
		glide("ok", 0.1);
		assertEquals(0, vl("ok", "Fly"));
	}

	@Test
	void flyIFlagsARiseInTheAirFasterThanTheOneBeforeButNotASlowingRise() {
		run("wait 55");
		for (int i = 0; i < 2; i++) // 100 ms away from the ground, a rise of 0.1, then one of 0.4
			run("move bob 0.5 70.5 0.5 air", "wait 3", "move bob 0.5 70.6 0.5 air", "move bob 0.5 71 0.5 air", "wait 3");
		assertTrue(server.output().contains(alert("bob", "Fly", "I")));
		assertEquals(2, vl("bob", "Fly"));

		// ok's rises shrink, 0.4 then 0.3, which is a slowing rise that passes.
		run("move ok 0.5 70.5 0.5 air", "wait 3", "move ok 0.5 70.9 0.5 air", "move ok 0.5 71.2 0.5 air");
		assertEquals(0, vl("ok", "Fly"));
	}

	@Test
	void flyJFlagsFiveHoversInTheAirButNotAFlyingPlayer() {
		run("set ok allowflight true", "set ok flying true");
		for (int i = 0; i < 2; i++) {
			run("move bob 0.5 70.5 0.5 air", "move ok 0.5 70.5 0.5 air");
			air("bob", 0.5, 70.5, 0, 0, 5);
			air("ok", 0.5, 70.5, 0, 0, 5);
			run("wait 3");
		}
		assertTrue(server.output().contains(alert("bob", "Fly", "J")));
		assertEquals(2, vl("bob", "Fly"));
		assertEquals(0, vl("ok", "Fly"));
	}

	@Test
	void flyKFlagsAnUnchangedFallDistanceOrAGroundFlagInTheAirButNotAFall() {
		run("move bob 0.5 70.5 0.5 air");
		air("bob", 0.5, 70.5, 0.1, 0, 20); // 20 sideways moves at one height
		assertEquals(1, vl("bob", "Fly"));
		run("wait 3");
		// bob ended at x 2.5; these two moves go to 0.1 and 0.2, still at 70.5.
		assertTrue(air("bob", 0, 70.5, 0.1, 0, 2).contains(alert("bob", "Fly", "K")));

		for (int i = 1; i <= 26; i++) run("move ok 0.5 " + (65 + i * 0.5) + " 0.5"); // on-ground flag far above the ground
		assertEquals(1, vl("ok", "Fly"));

		run("join fall", "move fall 0.5 64 0.5", "move fall 0.5 75.5 0.5 air");
		// fall sinks 0.5 a move from 75.5 to 65, so its fall distance keeps changing.
		air("fall", 0.5, 75.5, 0, -0.5, 21);
		assertEquals(0, vl("fall", "Fly"));
	}

	@Test
	void flyLFlagsASprintersSteadySinkButNotAWalkers() {
		List<Location> froms = new ArrayList<>(); // as a listener after FlyL sees them
		server.getPluginManager().registerEvents(new Listener() {
			@EventHandler
			void onMove(PlayerMoveEvent e) {
				froms.add(e.getFrom());
			}
		}, server.plugin());
		run("set bob sprinting true");
		for (String player : new String[] { "bob", "ok" }) {
			run("look " + player + " 0 0", "move " + player + " 0.5 72.5 0.5 air", "wait 5"); // 200 ms away from the ground
			air(player, 0.5, 72.5, 0, -0.2, 21); // the 21st move is the 20th with the same distance from the prediction
		}
		assertEquals(1, vl("bob", "Fly"));
		assertEquals(0, vl("ok", "Fly"));
		// Every move sent has z 0.5, so any other z in a recorded from was changed before this
		// listener ran.
		assertTrue(froms.stream().allMatch(from -> from.getZ() == 0.5), "FlyL moved the from of a sprinter's move");
		// After a pause bob sits at 68.1; the step to 67.9 sinks the same 0.2, and this time the
		// alert is asserted.
		run("wait 5", "move bob 0.5 68.1 0.5 air", "wait 5");
		assertTrue(run("move bob 0.5 67.9 0.5 air").contains(alert("bob", "Fly", "L")));
	}

	@Test
	void aFlagSetsBackWhileFlyCancelIsOn() throws IOException {
		run("wait 25");
		glide("bob", 0.1);
		assertTrue(run("wait 1").contains("* bob teleported to 0.50 64.00 0.50"));

		Path config = new File(server.plugin().getDataFolder(), "config.yml").toPath();
		String text = new String(Files.readAllBytes(config), StandardCharsets.UTF_8);
		// In multiline mode, the lazy match finds the first line that reads two spaces and then
		// cancel: true after the top-level fly: key, and turns it to false; the reload rereads the
		// file.
		Files.write(config, text.replaceFirst("(?m)^(fly:(\\n.*)*?\\n  cancel: )true", "$1false").getBytes(StandardCharsets.UTF_8));
		run("cmd staff /cg reload");
		assertTrue(glide("ok", 0.1).contains(alert("ok", "Fly", "C")));
		// With cancel off, the flag still alerts but sets nothing back.
		assertFalse(run("wait 1").toString().contains("teleported"));
	}
}
