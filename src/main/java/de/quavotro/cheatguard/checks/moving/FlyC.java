/*
 * Detects a player who keeps falling slowly through open air while moving sideways. onMove screens
 * out flying, creative, spectator, riding, gliding and recently damaged players. For each falling
 * move it then adds to either a per-player failed counter or a legit counter, and calls flagCheck
 * when failed moves outnumber legit ones closely enough. flagCheck may set the player back, adds
 * violation points and sends a staff alert. onDamage feeds the lastdamage map that onMove reads,
 * and onQuit clears every per-player map.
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

public class FlyC implements Listener {
    /**
     * Count of falling moves per player that dropped less than 0.15 blocks with no solid block
     * within one block in any direction.
     */
    public HashMap<Player, Integer> failed;
    /**
     * Upper bound on the legit-to-failed ratio; a ratio at or below it can trigger a flag.
     */
    private final double THRESHOLD = 2.0;
    /**
     * Count of falling moves per player that did not meet the failed condition; both counters
     * reset to 0 after a flag or once this reaches 30.
     */
    public HashMap<Player, Integer> legit = new HashMap<>();
    
    /**
     * Small integers read by index in place of literals: index 0 is 0, 1 is 0^1 = 1, 2 is -1, 3 is
     * 2^1 = 3, 4 is 30, 5 is 0^2 = 2, and 9 is 2^5 = 7.
     */
    private static int[] intConstants;
    private static String[] stringConstants;
    
    static {
        // The int table must be filled first, because initStringConstants takes its array size and
        // its indices from intConstants.
        initIntConstants();
        initStringConstants();
    }

    private static void initIntConstants() {
        intConstants = new int[11];
        intConstants[0] = 0;
        intConstants[1] = 0 ^ 1;
        intConstants[2] = -1;
        intConstants[3] = 2 ^ 1;
        intConstants[4] = 30;
        intConstants[5] = 0 ^ 2;
        intConstants[6] = 4;
        intConstants[7] = 5;
        intConstants[8] = 6;
        intConstants[9] = 2 ^ 5;
        intConstants[10] = 8;
    }
    
    private static boolean isNotSame(Object left, Object right){
    	    return left != right ;
    }
    
    /**
     * Returns 1, -1 or 0 for greater, less or equal, so callers test the sign through the helpers
     * below.
     */
    private static int compareMillis(long left, long right){
    	    return left > right ? 1 : left < right ? -1 : 0;
    }
    
    /**
     * A NaN argument fails both tests and yields 1, so a NaN never counts as less than or equal.
     */
    private static int compareDoubles(double left, double right){
    	    return left < right ? -1 : left == right ? 0 : 1;
    }
    
    private static boolean isNegative(int left){
    	    // x ^ x is 0 for any x, so these helpers compare the argument against zero.
    	    return left < (intConstants[0] ^ intConstants[0]);
    }
    
    private static boolean isNonPositive(int left){
    	    return left <= (intConstants[0] ^ intConstants[0]);
    }
    
    private static boolean isZero(int value){
        return value == 0;
    }
    
    private static boolean isNonZero(int value){
        return value != 0;
    }
    
    private static boolean isNonNegative(int left){
    	    return left >= (intConstants[0] ^ intConstants[0]);
    }
    
    private static boolean isGreaterOrEqual(int left, int right){
    	    return left >= right;
    }

    private static String decryptXor(String data, String key) {
        data = new String(Base64.getDecoder().decode(data.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);

        StringBuilder sb = new StringBuilder();
        char[] keys = key.toCharArray(); // Split key
        int ks = intConstants[0] ^ intConstants[0]; // Current key char (index)

        for (char c : data.toCharArray()) {
            sb.append((char) (c ^ keys[ks % keys.length])); // XOR with the current key char and add it to the output

            ks++; // Increase key char index
        }

        return String.valueOf(sb);
    }

    private static String decryptAes(String data, String key) {
        try {
            byte[] hash = MessageDigest.getInstance("").digest(key.getBytes(StandardCharsets.UTF_8));
            SecretKeySpec sks = new SecretKeySpec(hash, "");
            Cipher cipher = Cipher.getInstance("");
            cipher.init(intConstants[5], sks);
            byte[] plainTextBytes = cipher.doFinal(Base64.getDecoder().decode(data.getBytes(StandardCharsets.UTF_8)));

            return new String(plainTextBytes, StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    private static String decryptDes(String data, String key) {
        try{
            byte[] hash = MessageDigest.getInstance("").digest(key.getBytes(StandardCharsets.UTF_8));
            byte[] keyBytes = Arrays.copyOf(hash, intConstants[10]);

            SecretKeySpec secretKey = new SecretKeySpec(keyBytes, "DES");
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(intConstants[5], secretKey);
            byte[] plainTextBytes = cipher.doFinal(Base64.getDecoder().decode(data.getBytes(StandardCharsets.UTF_8)));

            return new String(plainTextBytes, StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    private static void initStringConstants() {
        // Array length is intConstants[9] = 7, and slots 0 through 6 are each filled once.
        stringConstants = new String [intConstants[9]];

        stringConstants[intConstants[0]] = "1.8";
        stringConstants[intConstants[1]] = "1.7";
        stringConstants[intConstants[5]] = "fly.cancel";
        stringConstants[intConstants[3]] = "Fly";
        stringConstants[intConstants[6]] = "fly.type-C.weight";
        stringConstants[intConstants[7]] = "Fly";
        stringConstants[intConstants[8]] = "C";
    }
    
    

    /**
     * Time of the last staff alert per player; onMove also uses it to space flags at least one
     * second apart.
     */
    public HashMap<Player, Long> lastflag;

    /**
     * Time of the last damage per player, written by onDamage.
     */
    public HashMap<Player, Long> lastdamage;

    Main plugin;

    public FlyC(Main main) {
        failed = new HashMap<>();

        lastflag = new HashMap<>();

        lastdamage = new HashMap<>();

        plugin = main;
    }

    @EventHandler
    public void onMove(PlayerMoveEvent event) {

        Player player = event.getPlayer();
        Location from = event.getFrom();
        Location to = event.getTo();

        if (isNonZero(player.isFlying() ? intConstants[1] : intConstants[0]))
            return;

        if (isZero(player.getGameMode().equals(GameMode.CREATIVE) ? intConstants[1] : intConstants[0]) &&
            isZero(player.getGameMode().equals(GameMode.SPECTATOR) ? intConstants[1] : intConstants[0]) &&
            !isNonZero(player.isInsideVehicle() ? intConstants[1] : intConstants[0])
        ) {
            // A player with no damage record gets the current time, so checking starts only one
            // second after the first move seen.
            lastdamage.putIfAbsent(player, System.currentTimeMillis());
            // Returns while the gap is 1000 ms or less, so knockback or a fall right after a hit
            // is not judged.
            if (isNonPositive(compareMillis(
                Math.abs(System.currentTimeMillis() - lastdamage.get(player)),
                1000L)
            ))
                return;

            //Only if the player moves horizontally, the fall distance is at least 1 and the player is not moving upwards
            if (isNonNegative(compareDoubles(getDistance(from, to),
                0.05)) &&
                isNonNegative(compareDoubles(player.getFallDistance(), 1.0)) &&
                !isNegative(compareDoubles(from.getY(), to.getY()))) {

                // isGliding is called only when the server version string contains neither "1.8"
                // nor "1.7".
                if (isZero(Bukkit.getBukkitVersion().contains(stringConstants[intConstants[0]]) ? intConstants[1] : intConstants[0]) &&
                    isZero(Bukkit.getBukkitVersion().contains(stringConstants[intConstants[1]]) ? intConstants[1] : intConstants[0])) {
                    //ElytraCheck
                    if (isNonZero(player.isGliding() ? intConstants[1] : intConstants[0]))
                        return;
                }

                //Look for any non-air block around the player
                int blockFound = intConstants[0];

                // x, y and z each run from -1 to 1, so 27 blocks around the player's block are
                // scanned, including the layer below the feet.
                for (int x = intConstants[2]; !isGreaterOrEqual(x, intConstants[5]); x++) {
                    for (int z = intConstants[2]; !isGreaterOrEqual(z, intConstants[5]); z++) {
                        for (int y = intConstants[2]; !isGreaterOrEqual(y, intConstants[5]); y++) {
                            if (isNotSame(player.getLocation().getBlock().getRelative(x, y, z).getType(), Material.AIR)) {
                                blockFound = intConstants[1];
                            }
                        }
                    }
                }

                failed.putIfAbsent(player, intConstants[0]);
                legit.putIfAbsent(player, intConstants[0]);
                lastflag.putIfAbsent(player, (long) intConstants[0]);

                // Counts as failed only if the drop in Y is under 0.15 and every scanned block is
                // air. For example, from.y 70.0 to 69.9 in open air is failed, while a 0.3 drop is
                // legit.
                if (isNegative(compareDoubles(from.getY() - to.getY(), 0.15)) && isZero(blockFound)) {
                    failed.put(player, failed.get(player) + intConstants[1]);

                } else {
                    legit.put(player, legit.get(player) + intConstants[1]);
                }

                // For example, failed 3 and legit 6 gives a ratio of 2.0, which flags, while legit
                // 7 gives 2.33, which does not. At least 3 failed moves are always required.
                if (isNonPositive(compareDoubles(((double) legit.get(player)) / ((double) failed.get(player)), THRESHOLD)) && isGreaterOrEqual(failed.get(player), intConstants[3])) {
                    // lastflag starts at 0, so the first flag always passes. flagCheck then stores
                    // the current time there, because this gap is at least 1000 ms and so also
                    // passes its 100 ms test.
                    if (isNonNegative(compareMillis(Math.abs(System.currentTimeMillis() - lastflag.get(player)), 1000L))) {
                        flagCheck(player);
                        failed.put(player, intConstants[0]);
                        legit.put(player, intConstants[0]);
                    }
                }

                // Once 30 legit moves build up, both counters are cleared, so old failed moves
                // cannot count forever.
                if (isGreaterOrEqual(legit.get(player), intConstants[4])) {
                    failed.put(player, intConstants[0]);
                    legit.put(player, intConstants[0]);
                }
            }
        }
    }

    /**
     * Returns the horizontal X/Z distance rounded to two decimals. For example, dx 0.03 and dz
     * 0.04 give 0.05, which just meets onMove's threshold. sqrt(pow(d, 2)) is simply the absolute
     * difference.
     */
    public double getDistance(Location aloc, Location bloc) {
        double deltaX = aloc.getX();
        double deltaZ2 = aloc.getZ();
        double deltaX2 = bloc.getX();
        double deltaZ = bloc.getZ();

        deltaZ2 = Math.sqrt(Math.pow(deltaZ2 - deltaZ, 2));
        deltaX2 = Math.sqrt(Math.pow(deltaX2 - deltaX, 2));

        double bruch = Math.sqrt(Math.pow(deltaZ2, 2) + Math.pow(deltaX2, 2));
        bruch = Math.round(bruch * 100);
        bruch = bruch / 100;

        return bruch;
    }

    public void flagCheck(Player player) {
        // A new Violations object is made for each flag, with the plugin passed in.
        Violations v = new Violations(plugin);

        // Sets the player back only when the config boolean "fly.cancel" is true.
        if (isNonZero(plugin.getConfig().getBoolean(stringConstants[intConstants[5]]) ? intConstants[1] : intConstants[0])) {
            Canceling.setBack(player);
        }

        // Adds violation points under "Fly", using the weight read from the config key
        // "fly.type-C.weight".
        v.addVL(player, stringConstants[intConstants[3]], plugin.getConfig().getInt(stringConstants[intConstants[6]]));

        //Alert System
        lastflag.putIfAbsent(player, 0L);
        // Alerts are spaced at least 100 ms apart per player, and the timestamp is updated only
        // when an alert is sent.
        if (isNonNegative(compareMillis(Math.abs(System.currentTimeMillis() - lastflag.get(player)), 100L))) {
            lastflag.put(player, System.currentTimeMillis());
            Alert.alertStaff(player, stringConstants[intConstants[7]], stringConstants[intConstants[8]], intConstants[0] != 0);
        }
    }

    @EventHandler
    public void onDamage(EntityDamageEvent event) {
        // Damage to entities that are not players is ignored, so the cast below always gets a
        // Player.
        if (isZero(event.getEntity() instanceof Player ? intConstants[1] : intConstants[0]))
            return;

        lastdamage.put((Player) event.getEntity(), System.currentTimeMillis());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        // Removes the leaving player from all four maps; a player who returns starts again with
        // fresh counters and a new one-second wait.
        failed.remove(player);
        legit.remove(player);
        lastflag.remove(player);
        lastdamage.remove(player);
    }
}
