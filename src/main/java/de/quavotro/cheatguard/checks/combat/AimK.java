/*
 * Detects look updates in which the yaw jumps by an exact full or half turn while the player has
 * otherwise been turning slowly. onLookPacket is called per look packet with the player and reads
 * the yaw from the player's eye location, comparing it with the yaw stored on the previous call. A
 * per-player weighted average of yaw changes, starting at 360, must fall below 45 before either
 * turn test applies. A matching jump calls flagCheck, which adds violation points and alerts staff
 * at most once every 200 ms per player.
 */
package de.quavotro.cheatguard.checks.combat;

import de.quavotro.cheatguard.main.Alert;
import de.quavotro.cheatguard.main.Main;
import de.quavotro.cheatguard.main.Violations;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bukkit.entity.Player;

public class AimK {

    Main plugin;

    /**
     * Holds null after the first sighting, so that call only records the yaw; every later call
     * compares against it.
     */
    public HashMap<Player, Float> lastyaw = new HashMap<>();
    /**
     * Running average of recent yaw changes, seeded at 360 so the turn tests stay inactive until
     * the player has looked around slowly for a while.
     */
    public HashMap<Player, Float> yawspeed = new HashMap<>();
    /**
     * Milliseconds of the last staff alert per player; it is seeded with 0 in flagCheck, so the
     * first flag always alerts.
     */
    public HashMap<Player, Long> lastflag = new HashMap<>();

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

    private static String decryptDes(String encryptedString, String secretKey) {
        try {
            MessageDigest md = MessageDigest.getInstance("");
            byte[] digestOfPassword = md.digest(secretKey.getBytes(StandardCharsets.UTF_8));
            SecretKeySpec secretKeySpec = new SecretKeySpec(digestOfPassword, "");

            Cipher cipher = Cipher.getInstance("");
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec);

            return new String(cipher.doFinal(Base64.getDecoder().decode(encryptedString.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static String[] decodedStrings;
    private static int[] intConstants;
    static {
        initIntConstants();
        initDecodedStrings();
    }

    private static void initIntConstants() {
        intConstants = new int[5];
        intConstants[0] = ((118+94-141+57) ^ (165+114-179+73)) & (((3 ^ 0x60) ^ (0xe4 ^ 0xaa)) ^ (-(" ".length())));
        intConstants[1] = " ".length();
        intConstants[2] = "  ".length();
        intConstants[3] = "   ".length();
        intConstants[4] = (0x6d ^ 0x6a) ^ "   ".length();
    }

    private static boolean isLess(final int n, final int c) {
        return n < c;
    }

    private static boolean isNegative(final int n) {
        return n < 0;
    }

    private static boolean isPositive(final int n) {
        return n > 0;
    }

    private static boolean isNonNegative(final int n) {
        return n >= 0;
    }

    private static boolean isZero(final int n) {
        return n == 0;
    }

    private static int compareFloat(final float lhs, final float rhs) {
        if (lhs > rhs) {
            return " ".length();
        }
        return (lhs == rhs) ? "".length() : (-(" ".length()));
    }

    private static int compareDoubleLess(final double lhs, final double rhs) {
        if (lhs < rhs) {
            return -" ".length();
        }
        return (lhs == rhs) ? "".length() : " ".length();
    }

    private static int compareDoubleGreater(final double lhs, final double rhs) {
        if (lhs > rhs) {
            return " ".length();
        }
        return (lhs == rhs) ? "".length() : (-(" ".length()));
    }

    private static boolean isNotNull(final Object n) {
        return n != null;
    }

    private static int compareLong(final long lhs, final long rhs) {
        if (lhs < rhs) {
            return -" ".length();
        }
        return (lhs == rhs) ? "".length() : " ".length();
    }

    private static int compareFloatAsc(final float lhs, final float rhs) {
        if (lhs < rhs) {
            return -" ".length();
        }
        return (lhs == rhs) ? "".length() : " ".length();
    }

    /**
     * Same layout as the table in AimI: category "Aim", the weight path for type K, alert name
     * "Aim" and sub-type "K".
     */
    private static void initDecodedStrings() {
        decodedStrings = new String[intConstants[4]];
        decodedStrings[intConstants[0]] = "Aim";
        decodedStrings[intConstants[1]] = "aim.type-K.weight";
        decodedStrings[intConstants[2]] = "Aim";
        decodedStrings[intConstants[3]] = "K";
    }

    public AimK(Main instance) {
        plugin = instance;
    }

    public void flagCheck(Player p) {
        Violations v = new Violations(plugin);
        v.addVL(p, decodedStrings[intConstants[0]],
                plugin.getConfig().getInt(decodedStrings[intConstants[1]]));
        lastflag.putIfAbsent(p, 0L);

        // Staff alerts are sent at most once every 200 ms per player
        if(isNonNegative(compareLong(Math.abs(System.currentTimeMillis() + -lastflag.get(p)), 200L))) {
            lastflag.put(p, System.currentTimeMillis());
            // The last argument is true, because intConstants[1] is the length of a one-character
            // string.
            Alert.alertStaff(p, decodedStrings[intConstants[2]],
                    decodedStrings[intConstants[3]], isPositive(intConstants[1]));
        }
    }

    public void onLookPacket(Object packet, Player p) {
        lastyaw.putIfAbsent(p, null);
        yawspeed.putIfAbsent(p, 360f);

        if(isNotNull(lastyaw.get(p))) {
            // diff is the raw difference with no wrapping, so it can exceed 360 when yaw values
            // are not normalised.
            float diff = Math.abs(lastyaw.get(p) - p.getEyeLocation().getYaw());

            // Only while turning slowly: flag exact full or half turns
            if(isNegative(compareFloatAsc(yawspeed.get(p), 45f))) {
                // Full-turn test: it needs diff = 360 + |180 - |a||, where a is the difference of
                // the two yaws taken modulo 180. Example: previous -170 and current 190 give diff
                // 360 and remainders -170 and 10, so |a| = 180 and 360 - 360 + 0 is exactly 0,
                // which flags. The zero test is exact, so a diff of 359.9 never flags.
                if(isPositive(compareFloat(diff, 345f)) && isNegative(compareFloatAsc(diff, 375f))
                        && isZero(compareDoubleGreater(Math.abs(Math.abs(360f - diff + Math.abs(180f - Math.abs(p.getEyeLocation().getYaw()%180f-lastyaw.get(p)%180f)))), 0D))) {
                    flagCheck(p);
                } else if(isPositive(compareDoubleGreater(diff, 172.5D)) && isNegative(compareDoubleLess(diff, 187.5D))
                        && isZero(compareDoubleGreater(Math.abs(Math.abs(180f - diff + Math.abs(90f - Math.abs(p.getEyeLocation().getYaw()%90f-lastyaw.get(p)%90f)))), 0D))) {
                    // Half-turn test with modulo 90. Example: previous -80 and current 100 give
                    // diff 180 and remainders -80 and 10, so |a| = 90 and 180 - 180 + 0 = 0, which
                    // flags.
                    flagCheck(p);
                }
            }

            // Weighted running average of the yaw change
            yawspeed.put(p, yawspeed.get(p) * 3f);
            // The three puts compute (old * 3 + diff) / 4, so each new change weighs a quarter.
            // Starting from 360 with no turning, 360 * 0.75^n first drops below 45 at n = 8 (about
            // 36.0), so the turn tests first run on the ninth comparing call.
            yawspeed.put(p, yawspeed.get(p) + diff);
            yawspeed.put(p, yawspeed.get(p)/4f);
        }

        // Updated after the average so the next call measures from this yaw; on the first call
        // this is the only step that runs.
        lastyaw.put(p, p.getEyeLocation().getYaw());
    }

}
