/*
 * Detects players who move horizontally while standing in air above water, acting as a
 * walk-on-water check driven by Bukkit move events. onMove first filters out exempt situations. It
 * then counts each remaining move as failed or legit in per-player maps and calls flagCheck once
 * failures dominate. Both counters reset after a flag or after 30 legit moves. flagCheck records a
 * weighted violation and throttles staff alerts through lastflag, and onQuit drops all three
 * per-player entries.
 */
package de.quavotro.cheatguard.checks.moving;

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
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.potion.PotionEffectType;

public class JesusA implements Listener {

    /**
     * Highest legit-to-failed ratio that still counts as suspicious in onMove.
     */
    private final double THRESHOLD = 0.3;

    /**
     * Per-player count of horizontal moves over open water since the last reset. It is keyed by
     * the Player object and cleared in onQuit.
     */
    public HashMap<Player, Integer> failed = new HashMap<>();
    public HashMap<Player, Integer> legit = new HashMap<>();
    /**
     * Time in milliseconds of each player's last staff alert, read by flagCheck to throttle
     * alerts.
     */
    public HashMap<Player, Long> lastflag = new HashMap<>();
    Main plugin;

    @EventHandler
    public void onMove(PlayerMoveEvent e) {
        Player p = e.getPlayer();

        Location pfrom = e.getFrom();
        Location to = e.getTo();
        if (p.getGameMode().equals(GameMode.CREATIVE) || p.getGameMode().equals(GameMode.SPECTATOR) || p.isInsideVehicle()) {
            return;
        }
        // Cobweb in the from block, the block below or the two blocks above slows movement, so
        // such moves are ignored and counted neither way.
        if (pfrom.getBlock().getType() == Material.WEB || pfrom.getBlock().getRelative(0, -1, 0).getType() == Material.WEB || pfrom.getBlock().getRelative(0, 1, 0).getType() == Material.WEB || pfrom.getBlock().getRelative(0, 2, 0).getType() == Material.WEB)
            return;
        if (pfrom.getBlock().getType() == Material.LADDER || pfrom.getBlock().getType() == Material.VINE)
            return;
        // Levitation is only taken into account on server versions not matching either version string
        if (!Bukkit.getBukkitVersion().contains(strings[0]) && !Bukkit.getBukkitVersion().contains(strings[1])) {
            if (p.hasPotionEffect(PotionEffectType.LEVITATION)) {
                return;
            }
        }
        // Only moves whose current feet block is air go on; standing in water or on any solid
        // block ends the check here.
        if (p.getLocation().getBlock().getType() != Material.AIR || p.getLocation().getBlock().getType() == Material.WATER_LILY) {
            return;
        }
        if (isNearLilypad(p.getLocation())) {
            return;
        }
        // Stays true only while every checked block below the player is water
        boolean onlyWater = true;
        // Scans the 3x3 blocks one level below the feet; a single block that is neither flowing
        // nor still water clears onlyWater.
        for (int x = -1; x <= 1; x++) {
            for (int z = -1; z <= 1; z++) {
                if (p.getLocation().getBlock().getRelative(x, -1, z).getType() != Material.WATER && p.getLocation().getBlock().getRelative(x, -1, z).getType() != Material.STATIONARY_WATER) {
                    onlyWater = false;
                }
            }
        }
        // The counters must exist before the increments below, which unbox the stored values.
        failed.putIfAbsent(p, 0);
        legit.putIfAbsent(p, 0);

        // A move counts as failed only if it covers more than 0.1 blocks horizontally over
        // all-water ground; every other move that got this far counts as legit.
        if (getDistance(pfrom, to) > 0.1 && onlyWater) {
            failed.put(p, failed.get(p) + 1);
        } else {
            legit.put(p, legit.get(p) + 1);
        }
        lastflag.putIfAbsent(p, 0L);

        // Uses double division. With 1 legit and 5 failed moves, 0.2 <= 0.3 and failed >= 5, so
        // the player is flagged; with 2 legit and 5 failed, 0.4 is too high. When failed is 0 the
        // quotient is NaN or infinity and the test is false.
        if ( ((double) legit.get(p) / failed.get(p)) <= THRESHOLD) {
            if (failed.get(p) >= 5) {
                flagCheck(p);
                failed.put(p,0);
                legit.put(p,0);
            }
        }
        // Thirty legit moves without a flag wipe both counters, so sporadic failures do not build
        // up indefinitely.
        if (legit.get(p) >= 30) {
            failed.put(p,0);
            legit.put(p,0);
        }
    }

    /**
     * Returns the horizontal distance between the two locations, ignoring Y. The square root of a
     * square is the absolute difference, so for dx 0.3 and dz 0.4 the result is 0.5.
     */
    public double getDistance(Location l1, Location l2) {
        double x2 = l1.getX();
        double z2 = l1.getZ();
        double x1 = l2.getX();
        double z1 = l2.getZ();
        double xDist = Math.sqrt(Math.pow(x2 - x1, 2));
        double zDist = Math.sqrt(Math.pow(z2 - z1, 2));
        double distance = Math.sqrt(Math.pow(zDist, 2) + Math.pow(xDist, 2));
        // Rounds to two decimals, so 0.104 becomes 0.1, which then fails the strict > 0.1 test in
        // onMove.
        distance = Math.round(distance * 100D) / 100D;
        return distance;
    }

    /**
     * Samples X and Z offsets of -0.5, 0 and 0.5, which are exact in binary, so each loop runs
     * three times. It checks at the feet, just over one block below and just over five blocks
     * below, and returns true as soon as any sample is a lily pad.
     */
    public static boolean isNearLilypad(Location loc) {
        for (double x = -0.5; x <= 0.5; x+=0.5) {
            for (double z = -0.5; z <= 0.5; z+=0.5) {
                if (loc.clone().add(x, -1.001, z).getBlock().getType() == Material.WATER_LILY) {
                    return true;
                }
                if (loc.clone().add(x, -5.001, z).getBlock().getType() == Material.WATER_LILY) {
                    return true;
                }
                if (loc.clone().add(x, 0.0, z).getBlock().getType() == Material.WATER_LILY) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Adds a violation under category strings[2] on every call, weighted by the config integer at
     * key strings[3]. Staff are alerted at most once per 100 ms per player.
     */
    public void flagCheck(Player p) {
        Violations violations = new Violations(plugin);
        violations.addVL(p, strings[2], plugin.getConfig().getInt(strings[3]));
        lastflag.putIfAbsent(p, 0L);
        // Math.abs keeps the throttle working even if the system clock moves backwards.
        if (Math.abs(System.currentTimeMillis() - lastflag.get(p)) >= 100) {
            lastflag.put(p, System.currentTimeMillis());
            Alert.alertStaff(p, strings[4], strings[5], false);
        }
    }

    /**
     * flagCheck needs this plugin reference for Violations and for config lookups.
     */
    public JesusA(Main plugin) {
        this.plugin = plugin;
    }
    /**
     * Constant tables filled by the static block; strings holds six entries and is indexed through
     * values from ints.
     */
    private static String[] strings;
    private static int[] ints;

    // Decodes a Base64 string XORed with the given key
    private static String decodeXor(String encoded, String key) {
        encoded = new String(Base64.getDecoder().decode(encoded.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
        StringBuilder stringBuilder = new StringBuilder();
        char[] keyChars = key.toCharArray();
        int keyIndex = ints[0];
        char[] chars = encoded.toCharArray();
        int length = chars.length;
        int i = ints[0];
        while (JesusA.lessThan(i, length)) {
            char c = chars[i];
            stringBuilder.append((char)(c ^ keyChars[keyIndex++ % keyChars.length]));
            "".length();
            ++i;
            "".length();
            if ("  ".length() >= "   ".length()) {
                return null;
            }
        }
        return String.valueOf(stringBuilder);
    }

    private static String decodeDes(String encoded, String key) {
        try {
            SecretKeySpec secretKeySpec = new SecretKeySpec(Arrays.copyOf(MessageDigest.getInstance("").digest(key.getBytes(StandardCharsets.UTF_8)), ints[9]), "DES");
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(ints[3], secretKeySpec);
            return new String(cipher.doFinal(Base64.getDecoder().decode(encoded.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        }
        catch (Exception exception) {
            exception.printStackTrace();
            return null;
        }
    }

    private static String decodeCipher(String encoded, String key) {
        try {
            SecretKeySpec secretKeySpec = new SecretKeySpec(MessageDigest.getInstance("").digest(key.getBytes(StandardCharsets.UTF_8)), "");
            Cipher cipher = Cipher.getInstance("");
            cipher.init(ints[3], secretKeySpec);
            return new String(cipher.doFinal(Base64.getDecoder().decode(encoded.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        }
        catch (Exception exception) {
            exception.printStackTrace();
            return null;
        }
    }

    private static void initStrings() {
        strings = new String[ints[8]];
        JesusA.strings[ints[0]] = "1.8";
        JesusA.strings[ints[2]] = "1.7";
        JesusA.strings[ints[3]] = "Jesus";
        JesusA.strings[ints[6]] = "jesus.type-A.weight";
        JesusA.strings[ints[7]] = "Jesus";
        JesusA.strings[ints[4]] = "A";
    }

    private static void initInts() {
        ints = new int[10];
        JesusA.ints[0] = 0;
        JesusA.ints[1] = -1;
        JesusA.ints[2] = 1;
        JesusA.ints[3] = 2;
        JesusA.ints[4] = 5;
        JesusA.ints[5] = 30;
        JesusA.ints[6] = 3;
        JesusA.ints[7] = 4;
        JesusA.ints[8] = 6;
        JesusA.ints[9] = 8;
    }

    private static boolean lessThan(int n, int n2) {
        return n < n2;
    }

    static {
        // initInts must run first, because initStrings reads ints for the array size and for every
        // index.
        JesusA.initInts();
        JesusA.initStrings();
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Removes the player's counters and alert time so the maps do not keep Player objects
        // after the player leaves.
        Player player = event.getPlayer();
        failed.remove(player);
        legit.remove(player);
        lastflag.remove(player);
    }
}
