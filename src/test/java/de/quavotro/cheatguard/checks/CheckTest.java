package de.quavotro.cheatguard.checks;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.AfterEach;

import de.quavotro.cheatguard.main.Violations;
import standin.Server;

// Starts the stand-in server with the plugin for a check's tests; "staff" (an op) sees the alerts.
public abstract class CheckTest {

	protected Server server;

	/**
	 * Each test class gets its own server folder under target/test-root. The staff op joins first
	 * so it sees the alerts, and the setup output is taken and dropped, so later calls return only
	 * their own lines.
	 */
	protected void start(String version, String... lines) {
		server = Server.start(version, new File("target/test-root/" + getClass().getSimpleName()));
		server.run("join staff op");
		server.run(lines);
		server.take();
	}

	@AfterEach
	void stop() {
		server.stop();
	}

	// runs the lines and returns what they printed
	protected List<String> run(String... lines) {
		server.run(lines);
		return server.take();
	}

	protected List<String> repeat(int times, String... lines) {
		for (int i = 0; i < times; i++) server.run(lines);
		return server.take();
	}

	/**
	 * Returns 0 if the check has no level map yet or the player has no entry in it.
	 */
	protected int vl(String player, String check) {
		return Violations.levels.containsKey(check) ? Violations.levels.get(check).getOrDefault(server.player(player), 0) : 0;
	}

	protected static String alert(String player, String cheat, String type) {
		return "[staff] [CheatGuard] " + player + " failed " + cheat + " (Type " + type + ")";
	}
}
