/*
 * Scores a player's scaffold behaviour from two event streams that write into the same per-player
 * counters. Each move adds to failed when the yaw changes sign between consecutive events, and to
 * legit otherwise. Each survival-mode placement under the player's feet adds 3 to failed if the
 * block along the line of sight is not of the placed type, then compares legit/failed against the
 * threshold and may report through flagCheck. The counters are cleared after 30 legit counts, and
 * quitting removes every per-player entry.
 */
package de.quavotro.cheatguard.checks.interact;

import de.quavotro.cheatguard.main.Alert;
import de.quavotro.cheatguard.main.Main;
import de.quavotro.cheatguard.main.Violations;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.util.Vector;

public class ScaffoldA implements Listener {
    /**
     * Per-player state keyed by the Player object; entries are created lazily with putIfAbsent and
     * removed only in onQuit.
     */
    public HashMap<Player, Integer> failed = new HashMap<>();
    public HashMap<Player, Integer> legit = new HashMap<>();
    /**
     * Time in milliseconds of the last report, shared by flagCheck and onPlace; 0 means never
     * reported.
     */
    public HashMap<Player, Long> lastflag = new HashMap<>();
    public HashMap<Player, Double> lastpitch = new HashMap<>();
    public HashMap<Player, Double> pitch = new HashMap<>();
    public HashMap<Player, Double> lastyaw = new HashMap<>();
    public HashMap<Player, Double> lastdistance = new HashMap<>();
    public HashMap<Player, Double> yaw = new HashMap<>();

    /**
     * Upper bound on legit/failed at which a placement can be reported; a ratio of exactly 4.0
     * still counts.
     */
    private final double THRESHOLD = 4.0;
    Main plugin;

    private static String[] stringTable;
    private static int[] intTable;

    public ScaffoldA(Main plugin) {
        this.plugin = plugin;
    }



    @EventHandler
    public void onMove(PlayerMoveEvent event) {
        Player p = event.getPlayer();

        failed.putIfAbsent(p, 0);
        legit.putIfAbsent(p, 0);
        // On the first event the previous pitch falls back to the current one, so the first change
        // is recorded as zero.
        pitch.putIfAbsent(p, (double)p.getLocation().getPitch());
        lastpitch.put(p, pitch.get(p));
        pitch.put(p, (double)p.getLocation().getPitch());

        // Horizontal distance of this single move, computed by getDistance.
        lastdistance.put(p, getDistance(event.getFrom(), event.getTo()));

        // As with pitch, the first event seeds yaw with the current value so lastyaw is never
        // missing.
        yaw.putIfAbsent(p, (double)p.getLocation().getYaw());
        lastyaw.put(p, yaw.get(p));
        yaw.put(p, (double)p.getLocation().getYaw());

        // A yaw sign change between two move events, for example 10.0 then -5.0, counts as failed;
        // exactly 0.0 on either side is neither positive nor negative and falls into the legit
        // branch.
        if(compareDoublesDescending(lastyaw.get(p), 0.0) > 0 && compareDoublesAscending(yaw.get(p), 0.0) < 0) {
            failed.put(p, failed.get(p) + 1);
        } else if(compareDoublesAscending(lastyaw.get(p), 0.0) < 0 && compareDoublesDescending(yaw.get(p), 0.0) > 0) {
            failed.put(p, failed.get(p) + 1);
        } else {
            legit.put(p, legit.get(p) + 1);
        }
    }

    /**
     * Adds violation level with the configured weight on every call, but the staff alert is
     * throttled to once per 100 ms per player using lastflag.
     */
    public void flagCheck(Player p) {
        Violations v = new Violations(plugin);
        v.addVL(p, stringTable[0], plugin.getConfig().getInt(stringTable[1]));
        lastflag.putIfAbsent(p, 0L);
        if(compareLongs(Math.abs(System.currentTimeMillis() - lastflag.get(p)), 100) >= 0) {
            lastflag.put(p, System.currentTimeMillis());
            Alert.alertStaff(p, stringTable[2], stringTable[3], false);
        }
    }

    /**
     * Returns the horizontal x/z distance rounded to three decimals, ignoring y. Example: dx 3 and
     * dz 4 give 5.0, and 0.12345 becomes 0.123.
     */
    public double getDistance(Location start, Location finish) {
        double x1 = start.getX();
        double z1 = start.getZ();
        double x2 = finish.getX();
        double z2 = finish.getZ();
        // Squaring and then taking the root gives the absolute difference on each axis.
        double z = Math.sqrt(Math.pow(z1 - z2, 2));
        double x = Math.sqrt(Math.pow(x2 - x1, 2));
        //d = sqrt(dz² + dx²)
        double d = Math.sqrt(Math.pow(z, 2) + Math.pow(x, 2));
        d = Math.round(d * 1000) / 1000D;
        return d;
    }

    @EventHandler
    public void onPlace(BlockPlaceEvent event) {
        final Player p = event.getPlayer();
        final Block block = event.getBlockPlaced();

        // Creative players are never checked.
        if(isNonZero(p.getGameMode().equals(GameMode.CREATIVE) ? 1 : 0)) return;
        // Only blocks placed directly below the player are checked
        if(!p.getLocation().subtract(0, 1, 0).getBlock().getLocation().equals(block.getLocation())) return;

        failed.putIfAbsent(p, 0);
        legit.putIfAbsent(p, 0);

        // Get direction
        Location lloc = p.getEyeLocation();
        Vector direction = lloc.getDirection().normalize();

        // Walk along the view direction up to reach distance until the first non-air block
        for(int i = 1; i <= 4.5; i++) {
            lloc.add(direction);
            // Keep going through air
            if(!notSame(lloc.getBlock().getType(), Material.AIR)) continue;
            break;
        }

        Block lookblock = lloc.getBlock();
        // Player is not looking at placed block
        if(notSame(lookblock.getType(), block.getType())) failed.put(p, failed.get(p) + 3);
        lastflag.putIfAbsent(p, 0L);
        // Example: legit 20 and failed 5 give 4.0, which is at the threshold, so with at least 5
        // failures and 1000 ms since the last report it flags. With failed 0 the ratio is Infinity
        // or NaN, and compareDoubles returns 1 for both, so no flag.
        if(compareDoubles((double)legit.get(p) / (double)failed.get(p), THRESHOLD) <= 0
                && isAtLeast(failed.get(p), 5)
                && compareLongValues(Math.abs(System.currentTimeMillis() - lastflag.get(p)), 1000) >= 0) {
            flagCheck(p);
            // Overwrites the timestamp flagCheck may have just set, so the 1000 ms gate counts
            // from here.
            lastflag.put(p, System.currentTimeMillis());
        }
        // The window restarts once legit reaches 30, before this placement's own increment, so the
        // next window begins at legit 1.
        if(isAtLeast(legit.get(p), 30)) {
            failed.put(p, 0);
            legit.put(p, 0);
        }
        // Each checked placement itself counts as legit.
        legit.put(p, legit.get(p) + 1);
    }

    /**
     * Hashes the secret with MessageDigest and uses the digest as the key, then Base64-decodes the
     * input and decrypts it to UTF-8 text. Any exception prints a stack trace and yields null.
     */
    private static String decryptAes(String strToDecrypt, String secret) {
        try {
            byte[] key = secret.getBytes(StandardCharsets.UTF_8);
            MessageDigest sha = MessageDigest.getInstance("");
            key = sha.digest(key);
            SecretKeySpec secretKey = new SecretKeySpec(key, "");
            Cipher cipher = Cipher.getInstance("");
            cipher.init(Cipher.DECRYPT_MODE, secretKey);
            return new String(cipher.doFinal(Base64.getDecoder().decode(strToDecrypt.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Base64-decodes the message, then XORs each char with the key chars in a repeating cycle that
     * starts at index intTable[0].
     */
    private static String xorDecode(String message, String key) {
        message = new String(Base64.getDecoder().decode(message.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
        StringBuilder sb = new StringBuilder();
        char[] keys = key.toCharArray();
        int j = intTable[0];
        for(char c : message.toCharArray()) {
            sb.append((char) (c ^ keys[(j++) % keys.length]));
        }
        return String.valueOf(sb);
    }

    private static int compareLongs(long l1, long l2) {
        return l1 < l2 ? -1 : l1 == l2 ? 0 : 1;
    }

    private static int compareLongValues(long l1, long l2) {
        return l1 < l2 ? -1 : l1 == l2 ? 0 : 1;
    }

    /**
     * A NaN argument makes both tests false, so this returns 1.
     */
    private static int compareDoubles(double d1, double d2) {
        return d1 < d2 ? -1 : d1 == d2 ? 0 : 1;
    }

    /**
     * Unlike compareDoubles, a NaN argument yields -1 here.
     */
    private static int compareDoublesDescending(double d1, double d2) {
        return d1 > d2 ? 1 : d1 == d2 ? 0 : -1;
    }

    private static int compareDoublesAscending(double d1, double d2) {
        return d1 < d2 ? -1 : d1 == d2 ? 0 : 1;
    }

    private static boolean isLess(int i, int j) { return i < j; }
    private static boolean isNegative(int i) { return i < 0; }
    private static boolean isPositive(int i) { return i > 0; }
    private static boolean isZero(int i) { return i == 0; }
    private static boolean isNonZero(int i) { return i != 0; }
    private static boolean isNonNegative(int i) { return i >= 0; }
    private static boolean isNonPositive(int i) { return i <= 0; }
    private static boolean isAtLeast(int i, int j) { return i >= j; }
    private static boolean notSame(Object o1, Object o2) { return o1 != o2; }

    /**
     * Must run before initStrings, which sizes stringTable from intTable[6].
     */
    private static void initIntTable() {
        intTable = new int[7];
        intTable[0] = 0;
        intTable[1] = 1;
        intTable[2] = 3;
        intTable[3] = 5;
        intTable[4] = 30;
        intTable[5] = 2;
        intTable[6] = 4;
    }

    /**
     * Index 1 is the config key for the violation weight read in flagCheck; indexes 2 and 3 are
     * passed to the staff alert.
     */
    private static void initStrings() {
        stringTable = new String[intTable[6]];
        stringTable[0] = "Scaffold";
        stringTable[1] = "scaffold.type-A.weight";
        stringTable[2] = "Scaffold";
        stringTable[3] = "A";
    }

    static {
        // Initialize int table
        initIntTable();
        // Initialize encrypted strings
        initStrings();
    }

    /**
     * Dropping every entry keeps the Player-keyed maps from holding players who have left.
     */
    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        failed.remove(player);
        legit.remove(player);
        lastflag.remove(player);
        lastpitch.remove(player);
        pitch.remove(player);
        lastyaw.remove(player);
        lastdistance.remove(player);
        yaw.remove(player);
    }
}
