/*
 * Watches player movement and flags players who cover too much horizontal ground per move while
 * standing in or under a cobweb, or while blocking on a level move over an air block. Before those
 * two tests, onMove skips players who are airborne, in creative or spectator mode, allowed to fly,
 * under Speed, gliding on servers whose version string has neither "1.7" nor "1.8", or moving less
 * than 0.01. Each flag raises the player's violation level through flagCheck, and staff alerts are
 * throttled per player by lastflag. The per-player maps are keyed by Player and emptied on quit.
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

public class NoSlowdown implements Listener {


    Main plugin;

    /**
     * Time in milliseconds of the last staff alert sent for each player; it is updated only when
     * an alert actually goes out.
     */
    public HashMap<Player, Long> lastflag = new HashMap<>();

    public HashMap<Player, Boolean> lastblock = new HashMap<>();

    /**
     * Both tables are indexed through constants, so constants must be filled before strings is
     * built.
     */
    private static String[] strings;
    private static int[] constants;

    static {
        // Must run before initStrings, which reads constants for both the array size and every
        // slot index.
        initConstants();
        initStrings();
    }

    private static void initStrings() {
        // The length is constants[5], which is 5, matching the five slots 0 to 4 filled below.
        strings = new String[constants[5]];
        strings[constants[0]] = "1.8";
        strings[constants[1]] = "1.7";
        strings[constants[2]] = "NoSlowdown";
        strings[constants[3]] = "noslowdown.weight";
        strings[constants[4]] = "NoSlowdown";
    }

    public void flagCheck(Player player){
        Violations violations = new Violations(plugin);
        // The violation weight comes from the "noslowdown.weight" config key; a missing key gives
        // getInt's default.
        violations.addVL(player, strings[constants[2]], plugin.getConfig().getInt(strings[constants[3]]));
        lastflag.putIfAbsent(player, 0L);
        // A player's first flag always alerts, since the stored time starts at 0; after that,
        // flags within 100 ms of the last alert add violations but send no alert.
        if (compareLong(Math.abs(System.currentTimeMillis() - lastflag.get(player)), 100) >= 0) {
            lastflag.put(player, System.currentTimeMillis());
            Alert.alertStaff(player, strings[constants[4]], false);
        }
    }

    // Horizontal (x/z) distance, rounded to two decimals
    public double getDistance(Location loc1, Location loc2){
        double x1 = loc1.getX();
        double z1 = loc1.getZ();

        double x2 = loc2.getX();
        double z2 = loc2.getZ();

        // The square root of a square is just the absolute difference, so the z and x deltas are
        // non-negative.
        double deltaZ = Math.sqrt(Math.pow(z1 - z2, 2));
        double deltaX = Math.sqrt(Math.pow(x2 - x1, 2));

        double distance = Math.sqrt(Math.pow(deltaZ, 2) + Math.pow(deltaX, 2));
        // Rounds to hundredths, so deltas of 0.09 and 0.12 give exactly 0.15, which does not
        // exceed the blocking threshold below and is not flagged.
        distance = Math.round(distance*100)/100.0;
        return distance;
    }

    public NoSlowdown(Main plugin){
        this.plugin = plugin;
    }

    @EventHandler
    public void onMove(PlayerMoveEvent e){
        final Player player = e.getPlayer();
        final Location from = e.getFrom();
        final Location to = e.getTo();
        // Leaves when the player is not on the ground, is in creative mode, or is in spectator
        // mode.
        if (!isNonZero(player.isOnGround() ? 1 : 0) || !isNotSameObject(player.getGameMode(), GameMode.CREATIVE) || isSameObject(player.getGameMode(), GameMode.SPECTATOR)) {
            return;
        }
        // Leaves when the rounded move is under 0.01, flight is allowed, or a Speed effect is
        // active.
        if (!isNonNegative(compareDouble(getDistance(from, to), 0.01)) || !isZero(player.getAllowFlight() ? 1 : 0) || isNonZero(player.hasPotionEffect(PotionEffectType.SPEED) ? 1 : 0)) {
            return;
        }
        // The gliding exemption applies only when the server version string contains neither "1.8"
        // nor "1.7".
        if (isZero(
                Bukkit.getBukkitVersion().contains(strings[constants[0]]) ? 1 : 0)
                && isZero(
                Bukkit.getBukkitVersion().contains(strings[constants[1]]) ? 1 : 0)
                && isNonZero(player.isGliding() ? 1 : 0)) {
            return;
        }
        // Checks the block at the player's feet and the one directly above it via the offset (0,
        // 1, 0).
        if (isSameObject(player.getLocation().getBlock().getType(), Material.WEB) || isSameObject(player.getLocation().getBlock().getRelative(constants[0], constants[1], constants[0]).getType(), Material.WEB)) {
            if (isPositive(compareDoubleDesc(getDistance(from, to), 0.2))) {
                flagCheck(player);
            }
        }
        // This test is separate from the cobweb test, so a single move can flag twice when both
        // match.
        if (isNonZero(
                                player.isBlocking() ? 1 : 0) && isPositive(compareDoubleDesc(getDistance(from, to), 0.15))) {
            // Only level moves count: the feet block must be air and the new y must equal the old
            // y exactly.
            if (isSameObject(player.getLocation().getBlock().getType(), Material.AIR) && isZero(compareDoubleDesc(to.getY(), from.getY()))) {
                flagCheck(player);
            }
        }
    }

    private static String decodeXor(String data, String key) {
        data = new String(Base64.getDecoder().decode(data.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
        StringBuilder decoded = new StringBuilder();
        char[] keyChars = key.toCharArray();
        int keyIndex = constants[0];
        for (char c : data.toCharArray()) {
            decoded.append((char) (c ^ keyChars[keyIndex % keyChars.length]));
            keyIndex++;
        }
        return String.valueOf(decoded);
    }

    private static String decryptAes(String input, String key) {
        try {
            SecretKeySpec keySpec = new SecretKeySpec(MessageDigest.getInstance("").digest(key.getBytes(StandardCharsets.UTF_8)), "");
            Cipher cipher = Cipher.getInstance("");
            cipher.init(Cipher.DECRYPT_MODE, keySpec);
            return new String(cipher.doFinal(Base64.getDecoder().decode(input.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static String decryptDes(String input, String key) {
        try {
            SecretKeySpec keySpec = new SecretKeySpec(Arrays.copyOf(MessageDigest.getInstance("").digest(key.getBytes(StandardCharsets.UTF_8)), constants[6]), "DES");
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(Cipher.DECRYPT_MODE, keySpec);
            return new String(cipher.doFinal(Base64.getDecoder().decode(input.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static boolean isNonZero(int v) {
        return v != constants[0];
    }

    private static boolean isSameObject(Object a, Object b) {
        return a == b;
    }

    private static boolean isNotSameObject(Object a, Object b) {
        return a != b;
    }

    private static boolean isZero(int v) {
        return v == constants[0];
    }

    private static int compareDouble(double a, double b) {
        // With NaN, neither comparison holds, so this returns 1 and compareDoubleDesc returns -1.
        return a < b ? -1 : a == b ? 0 : 1;
    }

    private static int compareDoubleDesc(double a, double b) {
        return a > b ? 1 : a == b ? 0 : -1;
    }

    private static boolean isPositive(int v) {
        return v > constants[0];
    }

    private static int compareLong(long a, long b) {
        return a < b ? -1 : a == b ? 0 : 1;
    }

    private static boolean isNonNegative(int v) {
        return v >= constants[0];
    }

    private static void initConstants() {
        constants = new int[7];
        constants[0] = 0b00000000000000000000000000000000;
        constants[1] = 0b00000000000000000000000000000001;
        constants[2] = 0b00000000000000000000000000000010;
        constants[3] = 0b00000000000000000000000000000011;
        constants[4] = 0b00000000000000000000000000000100;
        constants[5] = 0b00000000000000000000000000000101;
        constants[6] = 0b00000000000000000000000000001000;
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        lastflag.remove(player);
        lastblock.remove(player);
    }
}
