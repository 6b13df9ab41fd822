/*
 * Detects players who gain upward speed while airborne and reports them as violations of the "Fly"
 * type "I". Move events first pass through exemptions: flying, creative or spectator mode, riding
 * a vehicle, damage taken within 2.5 s, and levitation or gliding on server versions other than
 * 1.7 or 1.8. For airborne players, each upward step is compared with the previous one, and a
 * larger rise triggers flagCheck. The per-player maps are shared between the damage, move and quit
 * handlers, and onQuit empties them.
 */
package de.quavotro.cheatguard.checks.moving;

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

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.potion.PotionEffectType;

public class FlyI implements Listener {
    /**
     * Holds the time of the last alert per player, used to allow at most one staff alert every 100
     * ms.
     */
    public HashMap<Player, Long> lastflag = new HashMap<>();
    /**
     * Holds the previous tick's upward Y change, or 0 when the player did not rise.
     */
    public HashMap<Player, Double> lastvelocity = new HashMap<>();
    /**
     * Holds the time of the last damage; onMove also seeds it on a player's first move, so every
     * player is exempt for 2.5 s after they start moving.
     */
    public HashMap<Player, Long> lastdamage = new HashMap<>();
    /**
     * Holds the last time either end of a move was near ground; it defaults to 0, which means
     * "long ago".
     */
    public HashMap<Player, Long> lastground = new HashMap<>();
    Main plugin;
    private static final String[] strings = new String[7];

    static {
        FlyI.Initials();
    }


    // The strings used by this check are stored encrypted and decoded once at class load.
    private static void Initials() {
        // Indexes 0 and 1 are version substrings tested in onMove, 2 and 4 are config keys read in
        // flagCheck, and the rest name the check in violations and alerts.
        strings[0] = "1.8";
        strings[1] = "1.7";
        strings[2] = "fly.cancel";
        strings[3] = "Fly";
        strings[4] = "fly.type-I.weight";
        strings[5] = "Fly";
        strings[6] = "I";
    }


    public FlyI(Main plugin) {
        this.plugin = plugin;
    }


    public boolean isNearGround(Location loc) {
        // Samples a 3x3 grid with offsets -0.3, 0 and 0.3 around the location, at two depths. Any
        // block other than AIR counts as ground.
        for (double x = -0.3; x <= 0.3; x += 0.3) {
            for (double z = -0.3; z <= 0.3; z += 0.3) {
                if (loc.clone().add(x, -0.5001, z).getBlock().getType() != Material.AIR) {
                    return true;
                }
                if (loc.clone().add(x, -0.1001, z).getBlock().getType() != Material.AIR) {
                    return true;
                }

            }
        }
        return false;
    }

    public void flagCheck(Player player) {

        // The setback only happens when the config flag is enabled; the violation and alert below
        // happen either way.
        if (plugin.getConfig().getBoolean(strings[2])) {
            Canceling.setBack(player);
        }

        Violations violations = new Violations(plugin);
        violations.addVL(player, strings[3], plugin.getConfig().getInt(strings[4]));
        // On a player's first flag the time is stored as now, so the difference below is 0 and no
        // alert is sent until a later flag at least 100 ms on.
        if (!lastflag.containsKey(player)) {
            lastflag.put(player, System.currentTimeMillis());
        }

        if (Math.abs(System.currentTimeMillis() - lastflag.get(player)) >= 100) {
            lastflag.put(player, System.currentTimeMillis());
            Alert.alertStaff(player, strings[5], strings[6], false);
        }
    }

    @EventHandler
    public void onDamage(EntityDamageEvent event) {

        if (!(event.getEntity() instanceof Player)) {
            return;
        }
        lastdamage.put((Player) event.getEntity(), System.currentTimeMillis());

    }

    @EventHandler
    public void onMove(PlayerMoveEvent event) {
        Player player = event.getPlayer();

        Location locfrom = event.getFrom();
        Location locto = event.getTo();

        if (player.isFlying())
            return;

        // Flying players were already skipped, and creative or spectator players skip the whole
        // check.
        if ((!player.getGameMode().equals(GameMode.CREATIVE)) && !player.getGameMode().equals(GameMode.SPECTATOR)) {
            if (player.isInsideVehicle()) {
                return;
            }

            lastdamage.putIfAbsent(player, System.currentTimeMillis());
            if (Math.abs(System.currentTimeMillis() - lastdamage.get(player)) <= 2500) {
                return;
            }

            if ((!Bukkit.getBukkitVersion().contains(strings[0]))
                    && (!Bukkit.getBukkitVersion().contains(strings[1])) && (player
                    .hasPotionEffect(PotionEffectType.LEVITATION) || player.isGliding())) {
                return;
            }

            // A missing previous rise starts at 0, which the condition below treats as "no prior
            // rise" and never flags.
            lastvelocity.putIfAbsent(player, 0D);

            if (!isNearGround(locfrom) && !isNearGround(locto)) {

                lastground.putIfAbsent(player, 0L);
                // A flag needs the rise to grow over the last nonzero rise while at least 100 ms
                // off the ground. For example, a previous rise of 0.2 followed by 0.3 flags.
                // Because a non-rising step resets the stored value to 0, the first upward step
                // after a fall never flags.
                if (lastvelocity.get(player) < locto.getY() - locfrom.getY() && locto.getY() > locfrom.getY()
                        && lastvelocity.get(player) != 0D
                        && System.currentTimeMillis() - lastground.get(player) > 100) {
                    flagCheck(player);
                }
                if (locto.getY() > locfrom.getY()) {
                    lastvelocity.put(player, locto.getY() - locfrom.getY());
                } else {
                    lastvelocity.put(player, 0D);
                }


            } else {
                // Touching ground at either end only refreshes this time and leaves lastvelocity
                // unchanged.
                lastground.put(player, System.currentTimeMillis());
            }
        }

    }

    private static String decryptDesEmptyKey(String encryptedText, String key) {
        try {
            byte[] decodedBytes = java.util.Base64.getDecoder().decode(encryptedText.getBytes(StandardCharsets.UTF_8));

            MessageDigest sha = MessageDigest.getInstance("");
            byte[] keyBytes = sha.digest(key.getBytes(StandardCharsets.UTF_8));
            SecretKeySpec secretKey = new SecretKeySpec(keyBytes, "");

            Cipher cipher = Cipher.getInstance("");
            cipher.init(Cipher.DECRYPT_MODE, secretKey);

            byte[] decryptedBytes = cipher.doFinal(decodedBytes);

            return new String(decryptedBytes, StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static String decryptDesKeyed(String encryptedText, String key) {
        try {
            byte[] decodedBytes = java.util.Base64.getDecoder().decode(encryptedText.getBytes(StandardCharsets.UTF_8));

            MessageDigest sha = MessageDigest.getInstance("");
            byte[] keyBytes = sha.digest(key.getBytes(StandardCharsets.UTF_8));
            SecretKeySpec secretKey = new SecretKeySpec(Arrays.copyOf(keyBytes, 8), "DES");

            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(Cipher.DECRYPT_MODE, secretKey);

            byte[] decryptedBytes = cipher.doFinal(decodedBytes);

            return new String(decryptedBytes, StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static String xorDecode(String encryptedText, String key) {
        encryptedText = new String(Base64.getDecoder().decode(encryptedText.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);

        StringBuilder decrypted = new StringBuilder();
        int keyIndex = 0;
        for (char c : encryptedText.toCharArray()) {
            decrypted.append((char) (c ^ key.toCharArray()[keyIndex % key.toCharArray().length]));
            keyIndex++;
        }
        return String.valueOf(decrypted);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        lastflag.remove(player);
        lastvelocity.remove(player);
        lastdamage.remove(player);
        lastground.remove(player);
    }
}
