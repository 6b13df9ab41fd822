/*
 * Detects aim that turns by the same whole-number yaw step between consecutive
 * player-versus-player hits. onHit receives each entity-use packet event where both sides are
 * players and passes the attacker's current yaw to onAim, which compares it with the yaw stored at
 * the previous hit. Three per-player maps hold the last yaw, the last suspicious whole-number step
 * and the time of the last staff alert, and onQuit clears all three. When onAim sees the same
 * whole step twice in a row it calls flagCheck, which adds violation points and alerts staff at a
 * limited rate.
 */
package de.quavotro.cheatguard.checks.combat;

import de.quavotro.cheatguard.main.Alert;
import de.quavotro.cheatguard.main.Main;
import de.quavotro.cheatguard.main.PacketUseEntityEvent;
import de.quavotro.cheatguard.main.Violations;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

public class AimI implements Listener {
    Main plugin;

    /**
     * Yaw seen at the player's previous hit; it is absent before the first hit, which is then
     * measured against 0.
     */
    public HashMap<Player, Double> lastyaw = new HashMap<>();
    /**
     * Rounded whole-number step from the previous hit, or 0 when the last step was not suspicious;
     * onAim compares the next step with it.
     */
    public HashMap<Player, Double> lastbad = new HashMap<>();
    /**
     * Milliseconds of the last staff alert per player; flagCheck seeds it with 0, so the first
     * flag for a player always alerts.
     */
    public HashMap<Player, Long> lastflag = new HashMap<>();

    private static String decryptAes(String encryptedString, String secretKey) {
        try {
            MessageDigest sha = MessageDigest.getInstance("");
            SecretKeySpec secretKeySpec = new SecretKeySpec(sha.digest(secretKey.getBytes(StandardCharsets.UTF_8)), "");

            Cipher cipher = Cipher.getInstance("");
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec);
            return new String(cipher.doFinal(Base64.getDecoder().decode(encryptedString.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static String decryptDes(String encryptedString, String secretKey) {
        try {
            MessageDigest md = MessageDigest.getInstance("");
            byte[] digestOfPassword = md.digest(secretKey.getBytes(StandardCharsets.UTF_8));
            byte[] keyBytes = Arrays.copyOf(digestOfPassword, 8);
            SecretKeySpec secretKeySpec = new SecretKeySpec(keyBytes, "DES");

            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec);

            return new String(cipher.doFinal(Base64.getDecoder().decode(encryptedString.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static String xorDecode(String encryptedString, String secretKey) {
        encryptedString = new String(Base64.getDecoder().decode(encryptedString.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
        StringBuilder decrypted = new StringBuilder();
        char[] chars = secretKey.toCharArray();
        int char_i = 0;
        for (char c : encryptedString.toCharArray()) {
            decrypted.append((char) (c ^ chars[char_i % chars.length]));
            char_i++;
        }
        return String.valueOf(decrypted);
    }

    private static String[] decodedStrings;
    private static int[] intConstants;
    static {
        initIntConstants();
        initDecodedStrings();
    }

    private static void initIntConstants() {
        intConstants = new int[6];
        intConstants[0] = ((0xc4 ^ 0xaa) ^ (1 ^ 0x34)) & ((0x21 ^ 0x35) ^ (0xc1 ^ 0x8e) ^ (-(" ".length())));
        intConstants[1] = " ".length();
        intConstants[2] = "  ".length();
        intConstants[3] = "   ".length();
        intConstants[4] = (49+138-151+152) ^ (38+112-29+63);
        intConstants[5] = (0xc5 ^ 0x98) ^ (0xf1 ^ 0xa4);
    }

    private static boolean isLess(final int n, final int c) {
        return n < c;
    }

    private static boolean isZero(final int n) {
        return n == 0;
    }

    private static boolean isPositive(final int n) {
        return n > 0;
    }

    private static boolean isNonNegative(final int n) {
        return n >= 0;
    }

    private static boolean isNonZero(final int n) {
        return n != 0;
    }

    /**
     * Returns -1, 0 or 1 as lhs is below, equal to or above rhs; callers test only the sign, so
     * isNonNegative of the result means lhs >= rhs.
     */
    private static int compareLong(final long lhs, final long rhs) {
        if (lhs < rhs) {
            return -" ".length();
        }
        return (lhs == rhs) ? "".length() : " ".length();
    }

    /**
     * Same sign convention for doubles; if either value is NaN both tests fail and it returns -1.
     */
    private static int compareDouble(final double lhs, final double rhs) {
        if (lhs > rhs) {
            return " ".length();
        }
        return (lhs == rhs) ? "".length() : (-(" ".length()));
    }

    /**
     * Fills the lookup table used by flagCheck: the violation category and alert name "Aim", the
     * config path holding this check's weight, and the sub-type letter "I".
     */
    private static void initDecodedStrings() {
        decodedStrings = new String[intConstants[4]];
        decodedStrings[intConstants[0]] = "Aim";
        decodedStrings[intConstants[1]] = "aim.type-I.weight";
        decodedStrings[intConstants[2]] = "Aim";
        decodedStrings[intConstants[3]] = "I";
    }

    public AimI(Main instance) {
        plugin = instance;
    }

    /**
     * Records one violation on every call, and only the staff alert is rate-limited; the weight
     * comes from Bukkit's getInt, which yields 0 when the path is missing.
     */
    public void flagCheck(Player p) {
        Violations v = new Violations(plugin);
        v.addVL(p, decodedStrings[intConstants[0]],
                plugin.getConfig().getInt(decodedStrings[intConstants[1]]));
        lastflag.putIfAbsent(p, 0L);

        // Staff alerts are sent at most once every 200 ms per player
        if(isNonNegative(compareLong(Math.abs(System.currentTimeMillis() + -lastflag.get(p)), 200L))) {
            // The timestamp moves only when an alert is actually sent, so suppressed flags do not
            // extend the quiet window.
            lastflag.put(p, System.currentTimeMillis());
            Alert.alertStaff(p, decodedStrings[intConstants[2]],
                    decodedStrings[intConstants[3]], isNonZero(intConstants[0]));
        }
    }

    /**
     * Returns the flagged step, or 0 when nothing is flagged. Example: yaws 10, 40 and 70 at
     * successive hits give steps 10, 30 and 30; the first two are stored in lastbad, and the third
     * matches 30, flags and returns 30.
     */
    public double onAim(Player p, double yaw) {
        // The modulo folds differences of 180 or more back below 180, so a change from 0 to 190
        // counts as a step of 10.
        double delta = Math.abs(yaw - lastyaw.getOrDefault(p, 0d)) % 180d;

        // Stored before the test so the next hit always measures from this one, whether it flags
        // or not.
        lastyaw.put(p, yaw);

        // Flags when the same whole-number yaw change repeats between hits
        if(isPositive(compareDouble(delta, 0.1)) && isZero(compareDouble(Math.round(delta), delta))) {
            // lastbad is left unchanged on a flag, so every further hit with the same step flags
            // again.
            if(isZero(compareDouble(delta, lastbad.getOrDefault(p, 0D)))) {
                flagCheck(p);
                return delta;
            } else {
                lastbad.put(p, (double) Math.round(delta));
            }
        } else {
            // Any step that is not whole, or is at most 0.1, breaks the streak.
            lastbad.put(p, 0D);
        }

        return 0d;
    }

    @EventHandler
    public void onHit(PacketUseEntityEvent event) {
        // Only hits where both attacker and target are players are examined; other hits leave all
        // maps untouched.
        if (isNonZero(event.getAttacker() instanceof Player ? 1 : 0) && !isZero(event.getAttacked() instanceof Player ? 1 : 0)) {
            Player p = event.getAttacker();
            double yaw = p.getLocation().getYaw();

            onAim(p, yaw);
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Removes the leaving player from all three maps, so entries do not accumulate for players
        // who are gone.
        Player player = event.getPlayer();
        lastyaw.remove(player);
        lastbad.remove(player);
        lastflag.remove(player);
    }
}
