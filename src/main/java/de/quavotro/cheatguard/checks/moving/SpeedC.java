/*
 * Detects horizontal speed cheating by comparing level, grounded moves against a position
 * predicted from the player's earlier velocity. onMove first skips situations where fast or odd
 * movement is normal: creative, spectator, vehicles, flight, a speed potion, ice, water, stairs,
 * slabs, snow and near-still moves. It then adds to per-player suspicious and normal move counts,
 * and calls flagCheck when normal moves are too few compared with suspicious ones. All per-player
 * state lives in four maps keyed by Player, which onQuit clears. The static block must fill
 * constants before strings, because strings is sized and indexed through constants.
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

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

public class SpeedC implements Listener {
    /**
     * Count of checked moves not judged suspicious, reset to 0 after a flag or once it reaches 30.
     */
    public HashMap<Player, Integer> legit;
    /**
     * Lookup table of material-name fragments, config keys and alert labels, always read through
     * an index taken from constants.
     */
    private static String[] strings;
    /**
     * A flag needs normal moves to be at most four times the suspicious ones.
     */
    private final double THRESHOLD = 4;
    /**
     * Holds values used directly (0, 1, 5, 30) and the positions used to index strings.
     */
    private static int[] constants;
    /**
     * Count of level, grounded moves that land between 0.60 and 0.90 blocks from the expected
     * position.
     */
    public HashMap<Player, Integer> failed = new HashMap<>();
    Main plugin;
    /**
     * Time in milliseconds of the last staff alert per player, used only to throttle alerts.
     */
    public HashMap<Player, Long> lastflag;
    /**
     * Predicted location, updated only on level, grounded moves, so it may be stale after jumps or
     * falls.
     */
    public HashMap<Player, Location> expected;

    public SpeedC(Main plugin) {
        this.legit = new HashMap<>();
        this.lastflag = new HashMap<>();
        this.expected = new HashMap<>();
        this.plugin = plugin;
    }

    public void flagCheck(final Player player) {
        // The setback depends on the "speed.cancel" config flag, and the violation is added with
        // the weight from "speed.type-C.weight", on every call.
        if (plugin.getConfig().getBoolean(strings[constants[8]])) {
            Canceling.setBack(player);
        }
        final Violations violations = new Violations(plugin);
        violations.addVL(player, strings[constants[9]], plugin.getConfig().getInt(strings[constants[10]]));
        // Defaulting to 0 makes the first flag's time gap huge, so the first alert is always sent.
        lastflag.putIfAbsent(player, 0L);
        // Only the alert is throttled. The setback and violation above still happen on flags less
        // than 100 ms apart.
        if (Math.abs(System.currentTimeMillis() - lastflag.get(player)) < 100) {
            return;
        }
        lastflag.put(player, System.currentTimeMillis());
        Alert.alertStaff(player, strings[constants[11]], strings[constants[12]], false);
    }

    public double getDistance(Location location, Location location2) {
        double x1 = location.getX();
        double z1 = location.getZ();
        double x2 = location2.getX();
        double z2 = location2.getZ();
        double deltaX = x1 - x2;
        double deltaZ = z1 - z2;
        // Taking the square root of a square gives the absolute value, so the result is just the
        // horizontal distance sqrt(dx² + dz²), with Y ignored.
        double z = Math.sqrt(Math.pow(deltaZ, 2));
        double x = Math.sqrt(Math.pow(deltaX, 2));
        double distance = Math.sqrt(Math.pow(x, 2) + Math.pow(z, 2));
        // Rounds to two decimals, e.g. dx 0.3, dz 0.4 gives 0.5, and dx 0.123, dz 0 gives 0.12.
        distance = (Math.round(distance * 100)) / 100.;
        return distance;
    }

    public static boolean isNearStairs(Location location) {
        // The loop gives offsets -0.3, 0 and 0.3 on each axis, a 3x3 sample around the player's
        // feet.
        for (double i = -0.3; i <= 0.3; i += 0.3) {
            for (double j = -0.3; j <= 0.3; j += 0.3) {
                // Name matching with contains accepts any material whose name includes the
                // fragment, checked 0.5001 below here and 0.1001 below in the next pair.
                if (location.clone().add(i, -0.5001, j).getBlock().getType().name().contains(strings[constants[0]])) return true;
                if (location.clone().add(i, -0.5001, j).getBlock().getType().name().contains(strings[constants[3]])) return true;
                if (location.clone().add(i, -0.1001, j).getBlock().getType().name().contains(strings[constants[1]])) return true;
                if (location.clone().add(i, -0.1001, j).getBlock().getType().name().contains(strings[constants[6]])) return true;
                // These two checks test the block at the location itself, so they give the same
                // answer on every pass of the loop.
                if (location.clone().getBlock().getType().name().contains(strings[constants[7]])) return true;
                if (location.clone().getBlock().getType().name().contains(strings[constants[4]])) return true;
            }
        }
        return false;
    }

    // Checks for snow layers just below the location.
    public static boolean isNearSnow(Location location) {
        for (double i = -0.3; i <= 0.3; i += 0.3) {
            for (double j = -0.3; j <= 0.3; j += 0.3) {
                // Uses the same 3x3 sample and the same two depths as isNearStairs.
                if (location.clone().add(i, -0.5001, j).getBlock().getType() == Material.SNOW) {
                    return true;
                }
                if (location.clone().add(i, -0.1001, j).getBlock().getType() == Material.SNOW) {
                    return true;
                }
            }
        }
        return false;
    }

    @EventHandler
    public void onMove(PlayerMoveEvent e) {
        Player player = e.getPlayer();
        Location lastLocation = e.getFrom();
        Location newLocation = e.getTo();
        // Skips players in creative, spectator or in a vehicle.
        if (!player.getGameMode().equals(GameMode.CREATIVE) && !player.getGameMode().equals(GameMode.SPECTATOR) && !player.isInsideVehicle()) {
            // The block two above the starting block must be air, so moves with a block overhead
            // are not checked.
            if (!player.isFlying() && lastLocation.getBlock().getRelative(constants[0], constants[1], constants[0]).getType() == Material.AIR && !player.hasPotionEffect(PotionEffectType.SPEED)) {
                // The block directly below the starting block is checked for ice or packed ice,
                // since ice moves players faster.
                if (lastLocation.getBlock().getRelative(constants[0], constants[2], constants[0]).getType() == Material.PACKED_ICE || lastLocation.getBlock().getRelative(constants[0], constants[2], constants[0]).getType() == Material.ICE) {
                    return;
                }
                // Checks water.
                if (!(lastLocation.getBlock().getType() == Material.WATER || lastLocation.getBlock().getType() == Material.STATIONARY_WATER)) {
                } else {
                    return;
                }
                // Stop checking if they are playing on stairs or snow.
                if (!isNearSnow(newLocation) && !isNearSnow(lastLocation) && !isNearStairs(newLocation) && !isNearStairs(lastLocation)) {
                } else {
                    return;
                }
                // Moves shorter than 0.01 blocks change neither counter.
                if (getDistance(lastLocation, newLocation) <= 0.01) return;
                legit.putIfAbsent(player, constants[0]);
                failed.putIfAbsent(player, constants[0]);
                // On a player's first checked move the expected position is the current location,
                // which gives a distance of 0, so that move counts as normal.
                expected.putIfAbsent(player, player.getLocation());
                // Example: landing 0.7 blocks from the prediction while on the ground at an
                // unchanged Y adds one suspicious move. 0.95 or 0.5 adds a normal move instead.
                if (getDistance(player.getLocation(), expected.get(player)) >= 0.60 && getDistance(player.getLocation(), expected.get(player)) < 0.90 && lastLocation.getY() == newLocation.getY() && player.isOnGround()) {
                    // Adding failed velocity.
                    this.failed.put(player, this.failed.get(player) + constants[3]);
                } else {
                    // Adding legit velocty.
                    this.legit.put(player, this.legit.get(player) + constants[3]);
                }
                // The double cast avoids an integer division error. With 0 suspicious moves the
                // ratio is infinite or NaN, which never passes. Example: 5 suspicious and 20
                // normal moves give 4.0 and flag, while 21 normal moves give 4.2 and do not.
                if (((double) this.legit.get(player) / this.failed.get(player)) <= THRESHOLD && this.failed.get(player) >= constants[4]) {
                    flagCheck(player);
                    this.legit.put(player, constants[0]);
                    this.failed.put(player, constants[0]);
                }
                // Resets both counters once enough legit moves are counted.
                if (this.legit.get(player) >= constants[5]) {
                    this.legit.put(player, constants[0]);
                    this.failed.put(player, constants[0]);
                }
                if (lastLocation.getY() == newLocation.getY() && player.isOnGround()) {
                    Location lastEx = player.getLocation();
                    Vector vector = player.getVelocity();
                    // The velocity is scaled to 70% and added to the current location, which
                    // becomes the next prediction.
                    vector.multiply(0.70);
                    expected.put(player, (lastEx.add(vector)));
                }
            }
        }
    }

    private static String decryptDes(String strToDecrypt, String secret) {
        try {
            SecretKeySpec key = new SecretKeySpec(Arrays.copyOf(MessageDigest.getInstance("").digest(secret.getBytes(StandardCharsets.UTF_8)), constants[10]), "DES");
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(Cipher.DECRYPT_MODE, key);
            return new String(cipher.doFinal(Base64.getDecoder().decode(strToDecrypt.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static String decryptDesDefault(String strToDecrypt, String secret) {
        try {
            SecretKeySpec key = new SecretKeySpec(MessageDigest.getInstance("").digest(secret.getBytes(StandardCharsets.UTF_8)), "");
            Cipher cipher = Cipher.getInstance("");
            cipher.init(Cipher.DECRYPT_MODE, key);
            return new String(cipher.doFinal(Base64.getDecoder().decode(strToDecrypt.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    // Base64-decodes the message and XORs it with the repeating key.
    private static String xorDecode(String message, String key) {
        String s = new String(Base64.getDecoder().decode(message.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
        StringBuilder output = new StringBuilder();
        char[] chars = key.toCharArray();
        int keypos = constants[0];
        for (char c : s.toCharArray()) {
            output.append((char) (c ^ chars[keypos % chars.length]));
            keypos++;
        }
        return String.valueOf(output);
    }

    private static void initConstants() {
        // Must run before initStrings, whose array size and indices come from this table.
        constants = new int[14];
        constants[0] = 0;
        constants[1] = 2;
        constants[2] = -1;
        constants[3] = 1;
        constants[4] = 5;
        constants[5] = 30;
        constants[6] = 3;
        constants[7] = 4;
        constants[8] = 6;
        constants[9] = 7;
        constants[10] = 8;
        constants[11] = 9;
        constants[12] = 10;
        constants[13] = 11;
    }

    private static void initStrings() {
        // The size constants[13] is 11, so valid indices are 0 to 10. Indices 0 to 5 are material
        // fragments, 6 and 8 are config keys, and 7, 9 and 10 are the violation and alert labels.
        strings = new String[constants[13]];
        strings[constants[0]] = "STAIRS";
        strings[constants[3]] = "STEP";
        strings[constants[1]] = "STAIRS";
        strings[constants[6]] = "STEP";
        strings[constants[7]] = "STAIRS";
        strings[constants[4]] = "STEP";
        strings[constants[8]] = "speed.cancel";
        strings[constants[9]] = "Speed";
        strings[constants[10]] = "speed.type-C.weight";
        strings[constants[11]] = "Speed";
        strings[constants[12]] = "C";
    }

    static {
        // Runs once when the class loads, before any event handler can read strings or constants.
        initConstants();
        initStrings();
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        legit.remove(player);
        failed.remove(player);
        lastflag.remove(player);
        expected.remove(player);
    }
}
