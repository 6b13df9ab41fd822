/*
 * Flags a player whose single move drops more than 4 blocks when there is no block just beneath
 * the starting point. A flag may set the player back, depending on config. It always adds
 * violation points, and it alerts staff at most once per 150 ms per player, tracked in lastflag.
 * The config keys and alert texts come from the strings array, which the static initializer fills
 * once through the two decrypt helpers before any instance exists. Quitting clears the player's
 * throttle entry.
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

public class NoFallC implements Listener {
	private static String[] strings;

    Main plugin;

    /**
     * Time in milliseconds of each player's last staff alert; it limits how often alerts are sent,
     * not how often violation points are added.
     */
    public HashMap<Player, Long> lastflag = new HashMap<>();

    public NoFallC(Main plugin){
        this.plugin = plugin;
    }



    @EventHandler
    public void onFall(PlayerMoveEvent event){
        Player player = event.getPlayer();
    	// Creative and spectator players are skipped entirely.
    	if (player.getGameMode() == GameMode.CREATIVE || player.getGameMode() == GameMode.SPECTATOR) {
    		return;
    	}
        Location from = event.getFrom();
        Location to = event.getTo();
        // Only the starting point is tested for ground, so only a move that begins with no block
        // just below, outside a vehicle, can be flagged.
        if (isNearGround(from) || player.isInsideVehicle()){
            return;
        }
        // Example: a move from y 70.0 to 65.5 drops 4.5 and flags, while 70.0 to 66.5 drops 3.5
        // and passes.
        if (from.getY() > to.getY() && Math.abs(from.getY() - to.getY()) > 4){
            flagCheck(player);
        }
    }

    // Checks a 3x3 grid around the location for non-air blocks just below it
    public boolean isNearGround(Location loc){
        for (double x = -0.3; x <= 0.3; x+=0.3){
            for (double z = -0.3; z <= 0.3; z+=0.3){
                // Each column gets two probes, at 0.5001 and at 0.1 below, and any non-air type
                // counts as ground, not just solid blocks.
                Location loc2 = loc.clone().add(x, -0.5001, z);
                Location loc3 = loc.clone().add(x, -0.1, z);
                if (loc2.getBlock().getType() != Material.AIR || loc3.getBlock().getType() != Material.AIR){
                    return true;
                }
            }
        }
        return false;
    }

    public void flagCheck(Player player){
        // The setback runs only when the config boolean under strings[0] is true, but the
        // violation points below are added either way.
        if (plugin.getConfig().getBoolean(strings[0])) Canceling.setBack(player);

        Violations vl = new Violations(plugin);
        vl.addVL(player, strings[1], plugin.getConfig().getInt(strings[2]));
        // A default of 0 makes a player's first flag always alert, since the current time is far
        // past 0.
        lastflag.putIfAbsent(player, 0L);
        // Math.abs keeps the gap positive if the system clock moves backwards.
        if (Math.abs(System.currentTimeMillis() - lastflag.get(player)) >= 150) {
            lastflag.put(player, System.currentTimeMillis());
            Alert.alertStaff(player, strings[3], strings[4], false);
        }
    }

	private static void loadStrings() {
		(strings = new String[5])[0] = decryptDes("RuMg10VnRVPPI19KpzEt9Q==", "TySUa");
		strings[1] = decryptBlowfish("C3C22WWULUc=", "GzwnW");
		strings[2] = decryptBlowfish("XAX0CpHZ8x+aUAfD1jzQyM9jXWu4lBTH", "xqkpa");
		strings[3] = decryptDes("gXo3YJYtYVw=", "hHKBo");
		strings[4] = decryptBlowfish("YYbTQNe3TNc=", "aeYjV");
	}

	static {
		loadStrings();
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
			// On any failure the stack trace is printed and null is returned, so the matching
			// strings entry ends up null.
			text = null;
		}
		return text;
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
			text = null;
		}
		return text;
	}

	@EventHandler
	public void onQuit(PlayerQuitEvent event) {
		// Removing the entry stops the map from holding players who have left.
		lastflag.remove(event.getPlayer());
	}
}
