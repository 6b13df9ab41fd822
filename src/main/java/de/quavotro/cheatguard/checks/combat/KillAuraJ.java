/*
 * Watches the rotation of players who have just attacked another player and flags rotation
 * patterns found in a short history of look changes. onHit records when a player last attacked a
 * player, and onMove appends each move's yaw and pitch change to a list of at most five entries
 * per player. Only while that attack is under 100 ms old does onMove scan consecutive pairs in the
 * list, counting sharp snaps within a 60-second window and calling flagCheck for a steep pitch or
 * for eight counted snaps within 30 seconds. flagCheck adds violation points and throttles staff
 * alerts per player, and onQuit clears every per-player map.
 */
package de.quavotro.cheatguard.checks.combat;

import de.quavotro.cheatguard.main.Alert;
import de.quavotro.cheatguard.main.Main;
import de.quavotro.cheatguard.main.PacketUseEntityEvent;
import de.quavotro.cheatguard.main.Violations;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.util.Vector;

public class KillAuraJ implements Listener {
    public HashMap<Player, Long> lastflag = new HashMap<Player, Long>();
    private static int[] intConstants;
    /**
     * Per player, the latest (yaw delta, pitch delta) vectors, oldest first.
     */
    public HashMap<Player, List<Vector>> mouseMoves;
    /**
     * Time of the player's last attack on a player, read by clickedBefore.
     */
    public HashMap<Player, Long> lastHit;
    /**
     * Number of snaps counted since the window start held in firstflag.
     */
    public HashMap<Player, Integer> flagtimes;
    public HashMap<Player, Long> firstflag;
    public HashMap<Player, Integer> vl1;
    Main plugin;
    private static String[] decodedStrings;

    static {
        KillAuraJ.initConstants();
        // initConstants must run first, because initStrings and both decrypt helpers read sizes,
        // indexes, the cipher mode and the key length from intConstants.
        KillAuraJ.initStrings();
    }

    public KillAuraJ(final Main plugin) {
        this.mouseMoves = new HashMap<Player, List<Vector>>();
        this.lastHit = new HashMap<Player, Long>();
        this.firstflag = new HashMap<Player, Long>();
        this.flagtimes = new HashMap<Player, Integer>();
        this.vl1 = new HashMap<Player, Integer>();
        this.plugin = plugin;
    }

    // Angle in radians between two vectors; the cosine is clamped to [-1, 1] against rounding errors.
    public static double angle(final Vector vector, final Vector vector2) {
        final double dot = vector.dot(vector2);
        final double lengthProduct = vector.length() * vector2.length();
        return Math.acos(Math.min(Math.max(dot / lengthProduct, -1.0), 1.0));
    }

    @EventHandler
    public void onHit(final PacketUseEntityEvent event) {
        // Only attacks on players are recorded, so hits on mobs never open the scanning window in
        // onMove.
        if (isZero((event.getAttacked() instanceof Player) ? 1 : 0)) {
            return;
        }
        this.lastHit.put(event.getAttacker(), System.currentTimeMillis());
    }

    private static String decryptDes(final String data, final String key) {
        try {
            // The DES key is the first 8 bytes (intConstants[3]) of the MD5 digest; mode
            // intConstants[4] is 2, which is Cipher.DECRYPT_MODE, and any failure returns null.
            final SecretKeySpec secretKey = new SecretKeySpec(Arrays.copyOf(MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8)), KillAuraJ.intConstants[3]), "DES");
            final Cipher cipher = Cipher.getInstance("DES");
            cipher.init(KillAuraJ.intConstants[4], secretKey);
            return new String(cipher.doFinal(Base64.getDecoder().decode(data.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        } catch (final Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static int compareDoubles(final double n, final double n2) {
        return (n > n2) ? 1 : ((n == n2) ? 0 : -1);
    }

    public boolean clickedBefore(final Player player) {
        // A missing entry starts at 0, so a player who has never attacked gets false; the answer
        // is true only when the attack was less than 100 ms ago, since intConstants[2] is 1 and
        // intConstants[1] is 0.
        this.lastHit.putIfAbsent(player, 0L);
        if (isNegative(compareLongsAlt(System.currentTimeMillis() - this.lastHit.get(player), 100L))) {
            return KillAuraJ.intConstants[2] != 0;
        }
        return KillAuraJ.intConstants[1] != 0;
    }

    private static boolean isAtLeast(final int n, final int n2) {
        return n >= n2;
    }

    private static int compareLongs(final long n, final long n2) {
        return (n < n2) ? -1 : ((n == n2) ? 0 : 1);
    }

    private static boolean isNonZero(final int n) {
        return n != 0;
    }

    private static boolean isNegative(final int n) {
        return n < 0;
    }

    private static boolean isNonNegative(final int n) {
        return n >= 0;
    }

    private static void initStrings() {
        // Four slots at indexes 0 to 3, reached through intConstants[1], [2], [4] and [5].
        KillAuraJ.decodedStrings = new String[KillAuraJ.intConstants[6]];
        KillAuraJ.decodedStrings[KillAuraJ.intConstants[1]] = decryptDes("e3f+6C6nS0QBFLSGiClcQg==", "fJlJh");
        KillAuraJ.decodedStrings[KillAuraJ.intConstants[2]] = decryptBlowfish("Qgj0D5TIMKHSYKm7gAC2m7PhZ8J0uwL4", "oSumt");
        KillAuraJ.decodedStrings[KillAuraJ.intConstants[4]] = decryptBlowfish("bKQJaYN9e09Q1ISlQVifCQ==", "oRtCM");
        KillAuraJ.decodedStrings[KillAuraJ.intConstants[5]] = decryptBlowfish("LNfHrATN0l4=", "JCsUY");
    }

    private static int compareLongsAlt(final long n, final long n2) {
        return (n < n2) ? -1 : ((n == n2) ? 0 : 1);
    }

    private static boolean isZero(final int n) {
        return n == 0;
    }

    private static int compareDoublesAlt(final double n, final double n2) {
        // Unlike compareDoubles, a NaN argument yields 1 here, so isNegative on it is false; with
        // either helper a NaN value never meets the snap test.
        return (n < n2) ? -1 : ((n == n2) ? 0 : 1);
    }

    private static boolean isGreater(final int n, final int n2) {
        return n > n2;
    }

    private static int compareLongsSecond(final long n, final long n2) {
        return (n < n2) ? -1 : ((n == n2) ? 0 : 1);
    }

    public void flagCheck(final Player player) {
        final Violations v = new Violations(this.plugin);
        v.addVL(player, KillAuraJ.decodedStrings[KillAuraJ.intConstants[1]], this.plugin.getConfig().getInt(KillAuraJ.decodedStrings[KillAuraJ.intConstants[2]]));
        this.lastflag.putIfAbsent(player, 0L);
        // Alerts are throttled to one per 200 ms per player, while violation points above are
        // added on every call.
        if (isNonNegative(compareLongs(Math.abs(System.currentTimeMillis() - this.lastflag.get(player)), 200L))) {
            this.lastflag.put(player, System.currentTimeMillis());
            Alert.alertStaff(player, KillAuraJ.decodedStrings[KillAuraJ.intConstants[4]], KillAuraJ.decodedStrings[KillAuraJ.intConstants[5]], (KillAuraJ.intConstants[1] != 0));
        }
    }

    private static String decryptBlowfish(final String data, final String key) {
        try {
            // The whole 16-byte MD5 digest serves as the Blowfish key.
            final SecretKeySpec secretKey = new SecretKeySpec(MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8)), "Blowfish");
            final Cipher cipher = Cipher.getInstance("Blowfish");
            cipher.init(KillAuraJ.intConstants[4], secretKey);
            return new String(cipher.doFinal(Base64.getDecoder().decode(data.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        } catch (final Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @EventHandler
    public void onMove(final PlayerMoveEvent event) {
        final Player player = event.getPlayer();
        this.mouseMoves.putIfAbsent(player, new ArrayList<Vector>());
        final List<Vector> moves = this.mouseMoves.get(player);
        // Rotation change of this move as (yaw delta, pitch delta)
        final Vector rotationDelta = new Vector(event.getTo().getYaw() - event.getFrom().getYaw(), event.getTo().getPitch() - event.getFrom().getPitch(), 0.0f);
        moves.add(rotationDelta);
        // intConstants[0] is 0x76 ^ 0x73 = 5, and since one delta is added per move, removing the
        // oldest once keeps the list at five entries or fewer.
        if (isGreater(moves.size(), KillAuraJ.intConstants[0])) {
            moves.remove(KillAuraJ.intConstants[1]);
        }
        this.mouseMoves.put(player, moves);
        // The history is updated on every move, but it is scanned only within 100 ms of an attack
        // on a player.
        if (isNonZero(this.clickedBefore(player) ? 1 : 0)) {
            double maxLength = 0.0;
            double maxAngle = 0.0;
            double minLength = Double.MAX_VALUE;
            // i starts at 1 and pairs each delta with the one before, so n entries give n - 1
            // pairs; because the list slides by one entry per move, a pair is checked again on
            // each following move while both entries remain.
            for (int i = KillAuraJ.intConstants[2]; !isAtLeast(i, moves.size()); ++i) {
                final Vector previous = moves.get(i - KillAuraJ.intConstants[2]);
                final Vector current = moves.get(i);
                final double length = current.length();
                final double previousLength = previous.length();
                double angle = 0.0;
                // For finite lengths compareDoubles returns 1 or 0, so the bitwise AND is nonzero
                // only when both deltas are non-zero, which keeps angle from dividing by a zero
                // length.
                if (isNonZero((compareDoubles(previousLength, 0.0) & compareDoubles(length, 0.0)))) {
                    angle = angle(previous, current);
                }
                double angleValue = angle;
                // A NaN angle counts as no turn.
                if (isNonZero(Double.isNaN(angleValue) ? 1 : 0)) {
                    angleValue = 0.0;
                }
                maxLength = Math.max(length, maxLength);
                minLength = Math.min(length, minLength);
                maxAngle = Math.max(angleValue, maxAngle);
                maxLength = Math.round(maxLength * 100.0) / 100.0;
                minLength = Math.round(minLength * 100.0) / 100.0;
                maxAngle = Math.round(maxAngle * 100.0) / 100.0;
                // Lengths and the angle are rounded to two decimals before the tests below.
                final double roundedLength = Math.round(length * 100.0) / 100.0;
                final double roundedPreviousLength = Math.round(previousLength * 100.0) / 100.0;
                final double roundedAngle = Math.round(angleValue * 100.0) / 100.0;
                // A snap needs a previous delta length above 350 and below 390 but more than 5
                // away from 360, a current delta under 10, a drop of more than 300, an angle above
                // 0.8 rad and the player on the ground. Example: previous (370, 0) and current (0,
                // 4) give lengths 370 and 4, a drop of 366, a distance of 10 from 360 and an angle
                // of about 1.57, so it counts.
                if (isNegative(compareDoublesAlt(roundedLength - roundedPreviousLength, -30.0)) && isPositive(compareDoubles(roundedAngle, 0.8)) && isPositive(compareDoubles(Math.abs(roundedLength - roundedPreviousLength), 300.0)) && isNegative(compareDoublesAlt(roundedLength, 10.0)) && isPositive(compareDoubles(Math.abs(360.0 - roundedPreviousLength), 5.0)) && isPositive(compareDoubles(roundedPreviousLength, 350.0)) && isNegative(compareDoublesAlt(roundedPreviousLength, 390.0)) && isNonZero(player.isOnGround() ? 1 : 0)) {
                    this.flagtimes.putIfAbsent(player, KillAuraJ.intConstants[1]);
                    this.firstflag.putIfAbsent(player, 0L);
                    // Within 60 s of the window start the count rises by one; otherwise a new
                    // window opens now with the count at 0, so the snap that opens a window is not
                    // counted, and a player's first snap always opens one because firstflag starts
                    // at 0.
                    if (isNegative(compareLongsSecond(System.currentTimeMillis() - this.firstflag.get(player), 60000L))) {
                        this.flagtimes.put(player, this.flagtimes.get(player) + KillAuraJ.intConstants[2]);
                    } else {
                        this.flagtimes.put(player, KillAuraJ.intConstants[1]);
                        this.firstflag.put(player, System.currentTimeMillis());
                    }
                }
                if (isPositive(compareDoubles(roundedAngle, 3.2))) {
                    this.flagCheck(player);
                }
                // Only the last pair reaches this test, so a pitch beyond 90 degrees either way
                // flags at most once per move, and only when the list holds at least two deltas.
                if (isAtLeast(i, moves.size() - KillAuraJ.intConstants[2]) && isPositive(compareDoubles(Math.abs(event.getTo().getPitch()), 90.0))) {
                    this.flagCheck(player);
                }
                // A missing firstflag defaults to 0, making the gap far above 30 s, so this fires
                // only after a window has opened; eight (intConstants[3]) snaps within its first
                // 30 s flag the player and restart the count at 0 while keeping the window start.
                if (isNegative(compareLongsSecond(System.currentTimeMillis() - this.firstflag.getOrDefault(player, 0L), 30000L)) && isAtLeast(this.flagtimes.getOrDefault(player, KillAuraJ.intConstants[1]), KillAuraJ.intConstants[3])) {
                    this.flagCheck(player);
                    this.flagtimes.put(player, KillAuraJ.intConstants[1]);
                }
            }
        }
    }

    private static boolean isPositive(final int n) {
        return n > 0;
    }

    private static void initConstants() {
        (KillAuraJ.intConstants = new int[7])[0] = (0x76 ^ 0x73);
        KillAuraJ.intConstants[1] = 0;
        KillAuraJ.intConstants[2] = " ".length();
        KillAuraJ.intConstants[3] = 8;
        KillAuraJ.intConstants[4] = "  ".length();
        KillAuraJ.intConstants[5] = "   ".length();
        KillAuraJ.intConstants[6] = 4;
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        // Removes the player from every map so that no per-player state outlives the session.
        lastflag.remove(player);
        mouseMoves.remove(player);
        lastHit.remove(player);
        flagtimes.remove(player);
        firstflag.remove(player);
        vl1.remove(player);
    }
}
