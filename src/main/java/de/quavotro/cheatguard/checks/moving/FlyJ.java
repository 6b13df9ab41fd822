/*
 * Flags players who hover in midair. Each move event feeds onMove, which resets a per-player
 * streak whenever the player is flying or either end of the move is near solid ground, skips
 * exempt states, and otherwise counts consecutive moves with no vertical change and at most 0.01
 * blocks of travel. Once the streak reaches five, flagCheck may set the player back, adds
 * violation weight and alerts staff at most once per 100 ms. Both per-player maps are cleared by
 * onQuit. The static block must fill the constants table before the string table, because the
 * string table is sized and indexed from it.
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
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.potion.PotionEffectType;

public class FlyJ implements Listener {

    /**
     * Supplies the config that flagCheck reads.
     */
    Main plugin;

    /**
     * Time in milliseconds of the last staff alert for each player; a missing entry is treated as
     * 0, so a player's first flag always alerts.
     */
    public HashMap<Player, Long> lastflag = new HashMap<>();

    private static String[] decodedStrings;
    private static int[] constants;

    /**
     * Tests -0.3, 0 and 0.3 on each axis (-0.3 plus 0.3 is exactly 0, then 0.3, and 0.6 ends the
     * loop), so nine columns are probed half a block and a tenth of a block below. The block at
     * the location itself is rechecked on every pass. Returns true on the first non-air block
     * found.
     */
    public boolean isNearGround(Location l) {
        // Scan a 3x3 grid around the location for any non-air block below or at it.
        for(double x = -0.3; !isPositive(compareDoublesInverse(x, 0.3)); x+=0.3) {
            for(double z = -0.3; !isPositive(compareDoublesInverse(z, 0.3)); z+=0.3) {
                if(l.clone().add(x,-0.5001,z).getBlock().getType() != Material.AIR) return constants[1] != 0;
                if(l.clone().add(x,-0.1001,z).getBlock().getType() != Material.AIR) return constants[1] != 0;
                if(l.clone().getBlock().getType() != Material.AIR) return constants[1] != 0;
            }
        }
        // constants[0] is 0, so this returns false.
        return constants[0] != 0;
    }

    /**
     * Count of consecutive hovering moves per player; it is set back to 0 whenever any condition
     * breaks.
     */
    public HashMap<Player, Integer> streak = new HashMap<>();

    private static int compareDoubles(double value1, double value2) {
        return value1 > value2 ? 1 : (value1 == value2 ? 0 : -1);
    }

    private static int compareDoublesInverse(double value1, double value2) {
        return value1 < value2 ? -1 : (value1 == value2 ? 0 : 1);
    }

    public FlyJ(Main plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onMove(PlayerMoveEvent e) {
        Player p = e.getPlayer();
        Location from = e.getFrom();
        Location to = e.getTo();

        // Contact with the ground at either end of the move, or allowed flight, clears the streak,
        // so only an unbroken midair hover counts.
        if(!isZero(p.isFlying() ? constants[1] : constants[0])
        || !isZero(isNearGround(from) ? constants[1] : constants[0])
        || isNonZero(isNearGround(to) ? constants[1] : constants[0])) {

            streak.put(p, constants[0]);

            return;

        }

        // Exempt modes return without touching the streak, so counting resumes from the same value
        // afterwards.
        if(!isZero(p.getGameMode().equals(GameMode.CREATIVE) ? constants[1] : constants[0])
           || !isZero(p.getGameMode().equals(GameMode.SPECTATOR) ? constants[1] : constants[0])
                || isNonZero(p.isInsideVehicle() ? constants[1] : constants[0])) {

            return;

        }

        // decodedStrings[0] and [1] are "1.8" and "1.7"; levitation and gliding are checked as
        // exemptions only when the server version contains neither.
        if(isZero(Bukkit.getBukkitVersion().contains(decodedStrings[constants[0]]) ? constants[1] : constants[0])
           && isZero(Bukkit.getBukkitVersion().contains(decodedStrings[constants[1]]) ? constants[1] : constants[0])) {

            if(!isZero(p.hasPotionEffect(PotionEffectType.LEVITATION) ? constants[1] : constants[0])
            || isNonZero(p.isGliding() ? constants[1] : constants[0])) {
                return;
            }

        }

        // The Y change must be exactly zero and the total travel at most 0.01. For example, a move
        // of 0.005 horizontally with equal Y extends the streak, while any Y difference resets it.
        if(isNonPositive(compareDoubles(Math.abs(to.getY() - from.getY()), 0.0D))
        && !isPositive(compareDoubles(from.distance(to), 0.01D))) {

            streak.putIfAbsent(p, constants[0]);
            streak.put(p, streak.get(p) + constants[1]);

            // constants[2] is 5, so the fifth such move flags; the streak keeps growing after
            // that, so every later hovering move flags as well.
            if(isAtLeast(streak.get(p), constants[2])) flagCheck(p);

        } else {

            streak.put(p, constants[0]);

        }

    }

    /**
     * Reads config key "fly.cancel" (index 3) to decide on a set-back and "fly.type-J.weight"
     * (index 5) for the violation weight recorded under "Fly".
     */
    public void flagCheck(Player p) {

        if(isNonZero(plugin.getConfig().getBoolean(decodedStrings[constants[3]]) ? constants[1] : constants[0])) Canceling.setBack(p);

        Violations v = new Violations(plugin);

        v.addVL(p, decodedStrings[constants[4]], plugin.getConfig().getInt(decodedStrings[constants[5]]));

        lastflag.putIfAbsent(p, 0L);

        // Alerts are throttled: a flag within 100 ms of the previous alert still adds violations
        // but sends no alert.
        if(isNonNegative(compareLongs(Math.abs(System.currentTimeMillis() - lastflag.get(p)), 100))) {

            lastflag.put(p, System.currentTimeMillis());

            // Reports check "Fly" and type "J" to staff, passing false as the last argument.
            Alert.alertStaff(p, decodedStrings[constants[2]], decodedStrings[constants[6]], constants[0] != 0);

        }

    }

    private static int compareLongs(long value1, long value2) {
        return value1 < value2 ? -1 : (value1 == value2 ? 0 : 1);
    }

    private static boolean isZero(int value) {
        return value == 0;
    }

    private static boolean isPositive(int value) {
        return value > 0;
    }

    private static boolean isNonNegative(int value) {
        return value >= 0;
    }

    private static boolean isNonPositive(int value) {
        return value <= 0;
    }

    private static boolean isNonZero(int value) {
        return value != 0;
    }

    private static boolean isAtLeast(int value, int threshold) {
        return value >= threshold;
    }

    private static String xorDecode(String encodedString, String key) {
        encodedString = new String(Base64.getDecoder().decode(encodedString.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
        StringBuilder decodedString = new StringBuilder();
        char[] keyChars = key.toCharArray();
        int index = constants[0];
        for (char c : encodedString.toCharArray()) {
            decodedString.append((char) (c ^ keyChars[index % keyChars.length]));
            index++;
        }
        return String.valueOf(decodedString);
    }

    private static String decryptDesKeyed(String encryptedString, String secretKey) {
        try {
            SecretKeySpec secretKeyObj = new SecretKeySpec(Arrays.copyOf(MessageDigest.getInstance("").digest(secretKey.getBytes(StandardCharsets.UTF_8)), constants[8]), "DES");
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(constants[3], secretKeyObj);
            return new String(cipher.doFinal(Base64.getDecoder().decode(encryptedString.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static String decryptDesLegacy(String encryptedString, String secretKey) {
        try {
            SecretKeySpec secretKeyObj = new SecretKeySpec(MessageDigest.getInstance("")
                    .digest(secretKey.getBytes(StandardCharsets.UTF_8)), "");
            Cipher cipher = Cipher.getInstance("");
            cipher.init(constants[3], secretKeyObj);
            return new String(cipher.doFinal(Base64.getDecoder().decode(encryptedString.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    static {
        // initConstants must run first, because initDecodedStrings reads constants for the array
        // size and for every index.
        initConstants();
        initDecodedStrings();
    }

    private static void initConstants() {
        constants = new int[9];
        // The entries work out to 0, 1, 5, 2, 3, 4, 6, 7 and 8 for indices 0 to 8; for example,
        // 177 ^ 182 = 7 gives index 7, the length of the string table.
        constants[0] = 0b11 & ~0b11;
        constants[1] = 0b1;
        constants[2] = 166 ^ 163;
        constants[3] = 0b10;
        constants[4] = 0b11;
        constants[5] = 0b1000101 ^ 0b1000001;
        constants[6] = 0b10010101 ^ 0b10010011;
        constants[7] = ((25 + 74) - 7 + 85)
                ^ ((146 + 100) - 125 + 61);
        constants[8] = 0b00010110 ^ 0b00011110;
    }

    // Strings are stored encoded and decoded once when the class loads.
    private static void initDecodedStrings() {
        // Seven slots cover indices 0 to 6, and each is filled once below.
        decodedStrings = new String[constants[7]];
        decodedStrings[constants[0]] = "1.8";
        decodedStrings[constants[1]] = "1.7";
        decodedStrings[constants[3]] = "fly.cancel";
        decodedStrings[constants[4]] = "Fly";
        decodedStrings[constants[5]] = "fly.type-J.weight";
        decodedStrings[constants[2]] = "Fly";
        decodedStrings[constants[6]] = "J";
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        // Removing both entries keeps the Player-keyed maps from holding players who have left.
        lastflag.remove(player);
        streak.remove(player);
    }
}
