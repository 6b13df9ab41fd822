/*
 * Detects players who keep rising through open air: each move event that climbs at least half a
 * block from an air block over air adds to a per-player counter, and any other move resets it.
 * Seven such moves in a row call flagCheck, which may set the player back and, at most once per
 * 100 ms, adds violation weight from the config and alerts staff. Explosion damage exempts a
 * player for two seconds. The three per-player maps are cleared when the player quits.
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

public class FlyB implements Listener {

    /**
     * Number of consecutive rising air moves needed to flag.
     */
    private final int THRESHOLD = 7;
    Main plugin;

    public FlyB(Main pl) {
        this.plugin = pl;
    }

    /**
     * Consecutive qualifying moves per player; reset to zero by any non-qualifying move or after a
     * flag.
     */
    public HashMap<Player, Integer> flycounter = new HashMap<Player, Integer>();
    /**
     * Time of the last violation per player; a missing entry is treated as 0, so a player's first
     * flag is never throttled.
     */
    public HashMap<Player, Long> lastflag = new HashMap<Player, Long>();
    /**
     * Time of the last explosion damage, or of the first checked move if the player has taken
     * none.
     */
    public HashMap<Player, Long> lastdamage = new HashMap<Player, Long>();


    /**
     * Precondition: the player's counter is present and at least THRESHOLD, which onMove
     * guarantees before calling.
     */
    public void flagCheck(Player p) {
            lastflag.putIfAbsent(p, 0L);

            // The setback runs on every call when enabled in the config, even when the 100 ms
            // throttle below suppresses the violation.
            if (plugin.getConfig().getBoolean(strings[2])) { Canceling.setBack(p); }
            if (flycounter.get(p) >= THRESHOLD) {
                // With a flag at t=1000 ms, another call at t=1050 adds no violation but one at
                // t=1100 does.
                if (Math.abs((System.currentTimeMillis() - lastflag.get(p))) >= 100) {
                    Violations vl = new Violations(plugin);
                    vl.addVL(p, strings[3], plugin.getConfig().getInt(strings[4]));
                    lastflag.put(p, System.currentTimeMillis());
                    flycounter.put(p, 0);
                    Alert.alertStaff(p, strings[5], strings[6], false);
                }
            }
    }

    @EventHandler
    public void onMove(PlayerMoveEvent e) {
        Player p = e.getPlayer();
        Location from = e.getFrom();
        Location to = e.getTo();

        // Flying players and players with jump boost skip the whole check, and their counters are
        // left untouched.
        if (!p.isFlying() && !p.hasPotionEffect(PotionEffectType.JUMP)) {

            if (p.getGameMode().equals(GameMode.CREATIVE) ||
                    p.getGameMode().equals(GameMode.SPECTATOR) ||
                    p.isInsideVehicle()) return;

            // Levitating or gliding players are skipped unless the server version matches either marker
            if (!Bukkit.getBukkitVersion().contains(strings[0]) &&
                    !Bukkit.getBukkitVersion().contains(strings[1]) &&
                    (p.hasPotionEffect(PotionEffectType.LEVITATION) || p.isGliding())) { return; }

            // Seeding with the current time exempts a newly seen player for their first two
            // seconds of movement.
            lastdamage.putIfAbsent(p, System.currentTimeMillis());
            // A move within 2000 ms of the stored time is ignored without changing the counter.
            if (Math.abs(((System.currentTimeMillis() - lastdamage.get(p)))) <= 2000) return;

            // Both the block at the start position and the one below it must be air, so climbing
            // stairs or ladders and jumping off the ground do not count.
            if (to.getY() - from.getY() >= 0.5 &&
                    from.getBlock().getRelative(0, -1, 0).getType().equals(Material.AIR) &&
                    from.getBlock().getType().equals(Material.AIR) &&
                    !p.isFlying() && !p.isOnGround()) {
                flycounter.putIfAbsent(p, 0);
                flycounter.put(p, flycounter.get(p) + 1);
            } else {
                // Any non-qualifying move breaks the streak, so the seven moves must come back to
                // back.
                flycounter.put(p, 0);
            }

            if (flycounter.get(p) >= THRESHOLD) {
                flagCheck(p);
                // Resetting here also covers calls where flagCheck was throttled and left the
                // counter untouched.
                flycounter.put(p, 0);
            }

        }
    }

    @EventHandler
    public void onDamage(EntityDamageEvent e) {
        if (!(e.getEntity() instanceof Player)) return;
        // Only block and entity explosions count, since knockback from them can lift a player
        // legitimately.
        if (e.getCause().equals(EntityDamageEvent.DamageCause.BLOCK_EXPLOSION) ||
                e.getCause().equals(EntityDamageEvent.DamageCause.ENTITY_EXPLOSION)) {
            lastdamage.put((Player) e.getEntity(), System.currentTimeMillis());
        }
    }



    /*
     * Strings
     */

    private static String[] strings;
    private static String sk = "";

    static {
        // Index 0 and 1 are version markers, 2 and 4 are config keys, 3 is the violation name, and
        // 5 and 6 are the alert labels.
        strings = new String[7];

        strings[0] = "1.8";
        strings[1] = "1.7";
        strings[2] = "fly.cancel";
        strings[3] = "Fly";
        strings[4] = "fly.type-B.weight";
        strings[5] = "Fly";
        strings[6] = "B";
    }

    private static String decryptDes(String txt, String _sk) {
        try {
            SecretKeySpec key = new SecretKeySpec(Arrays.copyOf(
                    MessageDigest.getInstance("").digest(
                    (_sk).getBytes(StandardCharsets.UTF_8)), 8), "DES");
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(Cipher.DECRYPT_MODE, key);
            return new String(cipher.doFinal(Base64.getDecoder().decode(
                    txt.getBytes(StandardCharsets.UTF_8))),
                    StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static String decryptAes(String txt, String _sk) {
        try {
            SecretKeySpec key = new SecretKeySpec(MessageDigest
                    .getInstance("").digest((_sk)
                    .getBytes(StandardCharsets.UTF_8)), "");
            Cipher cipher = Cipher.getInstance("");
            cipher.init(Cipher.DECRYPT_MODE, key);
            return new String(cipher.doFinal(Base64.getDecoder().decode(
                            txt.getBytes(StandardCharsets.UTF_8))),
                    StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static String decodeXor(String a, String k) {
        a = new String(Base64.getDecoder().decode(a.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
        StringBuilder sb = new StringBuilder();
        char[] key = k.toCharArray();
        int ki = 0;
        for (char c : a.toCharArray()) {
            sb.append((char) (c ^ key[ki % key.length]));
            ki++;
        }
        return String.valueOf(sb);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        // Removing every entry stops the maps from keeping Player objects after logout; a
        // rejoining player starts fresh.
        flycounter.remove(player);
        lastflag.remove(player);
        lastdamage.remove(player);
    }
}
