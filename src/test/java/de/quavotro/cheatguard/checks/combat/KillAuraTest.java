package de.quavotro.cheatguard.checks.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import de.quavotro.cheatguard.checks.CheckTest;

// alice hits bob. Each type alerts on a player's first flag, then at most once in its interval.
class KillAuraTest extends CheckTest {

	@BeforeEach
	void start() {
		start("1.8", "join alice", "join bob");
	}

	private boolean alerted(List<String> out, String type) {
		return out.contains(alert("alice", "KillAura", type));
	}

	@Test
	void aFlagsThirtyMovingHitsThatAreNeitherCloseNorLevel() {
		// alice steps 0.2 (sqrt 0.45 >= 0.4); bob stands 2.8 away, so no hit is "close and level"
		run("move bob 0.5 64 3.5", "move bob 0.5 64 3.5", "move alice 0.5 64 0.7 0 0");
		repeat(30, "attack alice bob");
		assertEquals(1, vl("alice", "KillAura"));
		// 21 ticks are 1050 ms, so the next flag alerts.
		run("wait 21");
		assertTrue(alerted(repeat(30, "attack alice bob"), "A"));
		// level hits at 0 distance: 100 * 0.85^30 < 50
		run("move bob 0.5 64 0.7", "move bob 0.5 64 0.7", "wait 21");
		repeat(60, "attack alice bob");
		// Still the two earlier flags: the sixty level hits add none.
		assertEquals(2, vl("alice", "KillAura"));
	}

	@Test
	void bFlagsMoreHitsThanSwingsNowThatTheThirtiethSwingNoLongerResets() {
		run("move alice 0.5 64 0.7");
		repeat(30, "swing alice", "attack alice bob"); // 30/30 < 1.1: a reset, no flag
		assertEquals(0, vl("alice", "KillAura"));
		// before the mend the 30th swing reset both counts, so the next hit never reached the ratio test
		repeat(36, "attack alice bob");
		repeat(30, "swing alice");
		// 36 hits against 30 swings is a ratio of 1.2, above 1.1.
		assertTrue(alerted(run("attack alice bob"), "B"));
		run("attack alice bob"); // the flag starts a new count
		assertEquals(2, vl("alice", "KillAura"));
	}

	@Test
	void bCountsOnlyMainHandClicksOn112() {
		// This starts a second server on 1.12.
		start("1.12", "join alice", "join bob", "move alice 0.5 64 0.7");
		repeat(36, "attack alice bob");
		// Off-hand clicks are not counted as swings, so the next hit raises no flag.
		repeat(30, "interact alice left_click_air off_hand");
		run("attack alice bob");
		assertEquals(0, vl("alice", "KillAura"));
		repeat(30, "swing alice");
		// With 30 main-hand swings, the 37 hits give a ratio of about 1.23.
		assertTrue(alerted(run("attack alice bob"), "B"));
	}

	@Test
	void cFlagsHitsWhileSleeping() {
		run("attack alice bob");
		assertEquals(0, vl("alice", "KillAura"));
		run("set alice sleeping true", "attack alice bob");
		// One hit while sleeping adds 5.
		assertEquals(5, vl("alice", "KillAura"));
		assertTrue(alerted(run("wait 3", "attack alice bob"), "C"));
	}

	@Test
	void gFlagsTheTenthHitAfterAPitchJumpOver20() {
		// The ten hits at a steady pitch of 10 count toward nothing. The jump to 40 is 30 degrees.
		run("move alice 0.5 64 0.5 0 10");
		assertFalse(alerted(repeat(10, "attack alice bob"), "G"));
		run("move alice 0.5 64 0.5 0 40");
		assertFalse(alerted(repeat(9, "attack alice bob"), "G"));
		assertTrue(alerted(run("attack alice bob"), "G"));
	}

	@Test
	void hFlagsTenHitsOnAMissingEntityWhileTheBotIsOut() {
		repeat(12, "attack alice 999"); // no bot yet
		assertEquals(0, vl("alice", "KillAura"));
		// The swing brings the bot out, and the next ten hits on 999 flag.
		run("swing alice", "wait 2");
		repeat(10, "attack alice 999");
		assertEquals(3, vl("alice", "KillAura"));
		assertTrue(alerted(run("wait 5", "attack alice 999"), "H"));
	}

	@Test
	void iFlagsAHitAimedWithin8DegreesOfTheTargetsFeet() {
		// bob's feet are 1.62 ahead and 1.62 below alice's eye: 45 degrees down
		run("move bob 0.5 64 2.12", "move alice 0.5 64 0.5 0 0", "attack alice bob");
		assertEquals(0, vl("alice", "KillAura"));
		// Pitch 44 is 1 degree from the feet's 45, within 8. At pitch 0 the hit was 45 degrees
		// off.
		assertTrue(alerted(run("move alice 0.5 64 0.5 0 44", "attack alice bob"), "I"));
	}

	@Test
	void jFlagsAPitchBeyond90JustAfterAHit() {
		// Pitches of 5 and 80 after hits stay within range.
		run("attack alice bob", "move alice 0.5 64 0.5 10 5", "attack alice bob", "move alice 0.5 64 0.5 20 80");
		assertEquals(0, vl("alice", "KillAura"));
		run("attack alice bob", "move alice 0.5 64 0.5 20 91");
		assertTrue(vl("alice", "KillAura") > 0);
		assertTrue(alerted(run("wait 5", "attack alice bob", "move alice 0.5 64 0.5 20 91"), "J"));
	}

	@Test
	void kFlagsASwingRightAfterAWindowClick() {
		// A tick between the window click and the swing keeps them apart, so this passes.
		run("move alice 0.5 64 0.5", "windowclick alice", "wait 1", "swing alice");
		assertEquals(0, vl("alice", "KillAura"));
		repeat(3, "windowclick alice", "swing alice");
		assertTrue(vl("alice", "KillAura") > 0);
		run("wait 5");
		assertTrue(alerted(repeat(3, "windowclick alice", "swing alice"), "K"));
	}

	@Test
	void lFlagsSwingsRightAfterPlacingWhileLookingAtNoBlock() {
		// bob looks down at the stone: his places set no time, his swings are legit
		run("move bob 0.5 64 0.5 0 90", "move alice 0.5 64 0.5 0 0", "wait 1");
		repeat(10, "place bob 0 64 -3 stone", "swing bob");
		assertEquals(0, vl("bob", "KillAura"));
		// Alice looks straight ahead, so her view meets no block when she places.
		repeat(15, "place alice 0 64 -3 stone", "swing alice");
		assertTrue(vl("alice", "KillAura") > 0);
		run("wait 5");
		assertTrue(alerted(repeat(3, "place alice 0 64 -3 stone", "swing alice"), "L"));
	}
}
