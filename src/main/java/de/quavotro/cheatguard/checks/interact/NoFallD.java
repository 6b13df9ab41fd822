/*
 * Watches the movement of players who are not in creative or spectator mode, not in a vehicle and
 * not allowed to fly, and flags two patterns. The first is reporting on-ground on two events in a
 * row while the fall distance is not zero. The second is seven or more consecutive events off the
 * ground where the fall distance stays unchanged and the player does not rise. Four maps hold
 * per-player state: lastground and lastfall carry the previous event's values, streak counts the
 * repeating events, and lastflag throttles staff alerts to one per 150 ms. The static initializer
 * fills the strings array once, and quitting clears all four maps.
 */
package de.quavotro.cheatguard.checks.interact;

import de.quavotro.cheatguard.features.Canceling;
import de.quavotro.cheatguard.main.Alert;
import de.quavotro.cheatguard.main.Main;
import de.quavotro.cheatguard.main.Violations;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class NoFallD implements Listener {
	private static String[] strings;

    Main plugin;

    public HashMap<Player, Long> lastflag = new HashMap<>();
    public HashMap<Player, Double> lastfall = new HashMap<>();
    public HashMap<Player, Boolean> lastground = new HashMap<>();
    public HashMap<Player, Integer> streak = new HashMap<>();

    public NoFallD(Main plugin){
        this.plugin = plugin;
    }



    @EventHandler
    public void onFall(PlayerMoveEvent event){
        Player player = event.getPlayer();
        if (player.getGameMode() != GameMode.CREATIVE && player.getGameMode() != GameMode.SPECTATOR && !player.isInsideVehicle() && !player.getAllowFlight()) {
            lastground.putIfAbsent(player, false);
            // The player must be on ground in both this event and the previous one, yet still have
            // a non-zero fall distance. A player's first event never flags here because lastground
            // defaults to false.
            if (player.isOnGround() && lastground.get(player) && player.getFallDistance() != 0) {
                flagCheck(player);
            }

            streak.putIfAbsent(player, 0);
            lastfall.putIfAbsent(player, 0.0D);
            // The fall distance is compared with the value saved on the previous event. Widening
            // the float to double is exact, so an unchanged distance compares equal.
            if (!isNearGround(player.getLocation()) && player.getFallDistance() == lastfall.get(player) && event.getTo().getY() <= event.getFrom().getY()){
                streak.put(player, streak.get(player) + 1);
            } else streak.put(player, 0);
            // Example: seven events in a row off the ground with the fall distance stuck at 2.0
            // bring the streak to 7 and flag. Flagging does not reset the count, so every further
            // matching event flags again.
            if (streak.get(player) >= 7) flagCheck(player);
            // The previous-event values are saved only after both checks, so the checks above
            // compare against the last event rather than this one.
            lastfall.put(player, (double)player.getFallDistance());
            lastground.put(player, player.isOnGround());
        }
    }

    // Checks a 3x3 grid around the location for non-air blocks just below it
    public boolean isNearGround(Location loc){
        for (double x = -0.3; x <= 0.3; x+=0.3){
            for (double z = -0.3; z <= 0.3; z+=0.3){
                Location loc2 = loc.clone().add(x, -0.5001, z);
                Location loc3 = loc.clone().add(x, -0.1, z);
                if (loc2.getBlock().getType() != Material.AIR || loc3.getBlock().getType() != Material.AIR){
                    return true;
                }
                // A third probe at 0.1001 below is added to the 0.5001 and 0.1 probes.
                Location loc4 = loc.clone().add(x, -0.1001, z);
                if (loc4.getBlock().getType() != Material.AIR || loc3.getBlock().getType() != Material.AIR){
                    return true;
                }
            }
        }
        return false;
    }

    public void flagCheck(Player player){
        // The setback depends on the config boolean under strings[0], while violation points are
        // always added.
        if (plugin.getConfig().getBoolean(strings[0])) Canceling.setBack(player);

        Violations vl = new Violations(plugin);
        vl.addVL(player, strings[1], plugin.getConfig().getInt(strings[2]));
        // A default of 0 lets a player's first flag always alert.
        lastflag.putIfAbsent(player, 0L);
        // Math.abs keeps the gap positive if the clock moves backwards.
        if (Math.abs(System.currentTimeMillis() - lastflag.get(player)) >= 150) {
            lastflag.put(player, System.currentTimeMillis());
            Alert.alertStaff(player, strings[3], strings[4], true);
        }
    }

	// Decodes the Base64 text and decrypts it with Blowfish, keyed by the MD5 of the given key
	private static String decryptBlowfish(String text, final String key) {
		try {
			final SecretKeySpec secretKeySpec = new SecretKeySpec(MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8)), "Blowfish");
			final Cipher cipher = Cipher.getInstance("Blowfish");
			cipher.init(Cipher.DECRYPT_MODE, secretKeySpec);
			text = new String(cipher.doFinal(Base64.getDecoder().decode(text.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
		}
		catch (Exception ex) {
			ex.printStackTrace();
			text = null;
		}
		return text;
	}

	static {
		// The strings field has no initializer, so later static initialization does not overwrite
		// the array built here.
		loadStrings();
	}

	// Decodes the Base64 text and decrypts it with DES, keyed by the first 8 bytes of the MD5 of the given key
	private static String decryptDes(String text, final String key) {
		try {
			final SecretKeySpec secretKeySpec = new SecretKeySpec(Arrays.copyOf(MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8)), 8), "DES");
			final Cipher cipher = Cipher.getInstance("DES");
			cipher.init(Cipher.DECRYPT_MODE, secretKeySpec);
			text = new String(cipher.doFinal(Base64.getDecoder().decode(text.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
		}
		catch (Exception ex) {
			ex.printStackTrace();
			// On any failure null is returned, and the matching strings entry stays null.
			text = null;
		}
		return text;
	}

	private static void loadStrings() {
		(strings = new String[5])[0] = decryptBlowfish("1QbyuU7UxqKpav6hR3l8KQ==", "ccPWU");
		strings[1] = decryptDes("mng4gPW1dKg=", "AXKUG");
		strings[2] = decryptBlowfish("e4SjAVHoqyP/hELPlnVrQclXmSxXRV+W", "FBina");
		strings[3] = decryptBlowfish("DnlDf6mDNWw=", "OZfmX");
		strings[4] = decryptBlowfish("Flp7bKXtXic=", "KOOij");
	}

	@EventHandler
	public void onQuit(PlayerQuitEvent event) {
		Player player = event.getPlayer();
		// Clearing every map stops them from keeping state for players who have left.
		lastflag.remove(player);
		lastfall.remove(player);
		lastground.remove(player);
		streak.remove(player);
	}
}
