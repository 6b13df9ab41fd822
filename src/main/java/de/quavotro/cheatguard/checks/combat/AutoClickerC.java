/*
 * Scores how regular a player's click timing is from two calls made by other code. onFlying adds
 * one to a player's tick count, and onArmAnimation reads and resets that count as the gap before a
 * swing. Each gap of up to 10 ticks is turned into milliseconds at 50 per tick and folded into two
 * running averages: average holds the mean gap and averagediff holds the mean distance from it.
 * When the whole-number part of the mean distance stays the same for more than 50 swings in a row
 * while being at least 2, flagCheck records a violation and sends a staff alert at most once per
 * 100 ms.
 */
package de.quavotro.cheatguard.checks.combat;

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

import org.bukkit.entity.Player;

public class AutoClickerC {

    /**
     * Time in ms of each player's last alert; it starts at 0 for a player not yet flagged, which
     * lets the first alert through.
     */
    public HashMap<Player, Long> lastflag = new HashMap<>();

    /**
     * Ticks counted since the last swing; this map is created at its declaration, unlike the maps
     * made in the constructor.
     */
    public HashMap<Player, Integer> ticks = new HashMap<>();
    /**
     * Running mean gap between swings, in ms.
     */
    public HashMap<Player, Double> average;
    /**
     * Running mean of how far each gap lies from that mean, in ms.
     */
    public HashMap<Player, Double> averagediff;
    /**
     * Number of swings in a row whose truncated mean deviation matched the previous one.
     */
    public HashMap<Player, Integer> streak;
    /**
     * Truncated mean deviation from the previous swing, which the next swing compares against.
     */
    public HashMap<Player, Integer> lastresult;
    Main plugin;

    static {
        AutoClickerC.initInts();
        AutoClickerC.initStrings();
    }

    public AutoClickerC(Main main){
        this.average = new HashMap<>();
        this.averagediff = new HashMap<>();
        this.streak = new HashMap<>();
        this.lastresult = new HashMap<>();
        this.plugin = main;
    }

    private static boolean isNonNegative(int n) {
        return n >= 0;
    }
    private static boolean isEqual(int n, int n2) {
        return n == n2;
    }
    private static boolean isGreater(int n, int n2) {
        return n > n2;
    }
    private static boolean isAtLeast(int n, int n2) {
        return n >= n2;
    }
    private static int compareLongs(long l, long l2) {
        return l < l2 ? -1 : (l == l2 ? 0 : 1);
    }
    private static void initInts() {
        ints = new int[8];
        AutoClickerC.ints[0] = (0 ^ 0xF) & ((0xA0 ^ 0xAF) ^ -" ".length());
        AutoClickerC.ints[1] = 10;
        AutoClickerC.ints[2] = " ".length();
        AutoClickerC.ints[3] = 50;
        AutoClickerC.ints[4] = "  ".length();
        AutoClickerC.ints[5] = "   ".length();
        AutoClickerC.ints[6] = 4;
        AutoClickerC.ints[7] = 8;
    }

    /**
     * Adds violation level with the weight from autoclicker.type-C.weight on every call, but sends
     * an alert only when 100 ms or more have passed since lastflag.
     */
    public void flagCheck(Player player){
        Violations violations = new Violations(this.plugin);
        violations.addVL(player, strings[ints[0]], this.plugin.getConfig().getInt(strings[ints[2]]));
        lastflag.putIfAbsent(player, 0L);
        if (isNonNegative(compareLongs(Math.abs(System.currentTimeMillis() - this.lastflag.get(player)), 100))) {
            this.lastflag.put(player, System.currentTimeMillis());
            Alert.alertStaff(player, strings[ints[4]], strings[ints[5]], ints[0] != 0);
        }
    }

    private static boolean isLessThan(int n, int n2) {
        return n < n2;
    }
    private static void initStrings() {
        strings = new String[ints[6]];
        AutoClickerC.strings[ints[0]] = "AutoClicker";
        AutoClickerC.strings[ints[2]] = "autoclicker.type-C.weight";
        AutoClickerC.strings[ints[4]] = "AutoClicker";
        AutoClickerC.strings[ints[5]] = "C";
    }
    private static String decodeXor(String encoded, String key) {
        String decoded = new String(Base64.getDecoder().decode(encoded.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
        StringBuilder stringBuilder = new StringBuilder();
        char[] keyChars = key.toCharArray();
        int keyIndex = ints[0];
        char[] chars = decoded.toCharArray();
        int length = chars.length;
        int i = ints[0];
        while (AutoClickerC.isLessThan(i, length)) {
            char c = chars[i];
            stringBuilder.append((char)(c ^ keyChars[keyIndex % keyChars.length]));
            ++keyIndex;
            ++i;
        }
        return String.valueOf(stringBuilder);
    }

    public void onArmAnimation(Player player){
        this.average.putIfAbsent(player, 0.0D);
        this.averagediff.putIfAbsent(player, 0.0D);
        this.ticks.putIfAbsent(player, ints[0]);
        this.streak.putIfAbsent(player, ints[0]);
        this.lastresult.putIfAbsent(player, ints[0]);
        // Reading and then zeroing the counter makes each swing measure only the ticks since the
        // previous swing.
        int delayTicks = this.ticks.get(player);
        this.ticks.put(player, ints[0]);
        // Gaps above 10 ticks (500 ms) are skipped after the reset, so pauses leave the averages
        // and the streak untouched.
        if (AutoClickerC.isGreater(delayTicks, ints[1])) {
            return;
        }
        double delayMillis = delayTicks * 50.0D;
        // Each step keeps 14/15 of the old mean. Example: from a mean of 0, a 2-tick gap of 100 ms
        // gives (0·14 + 100)/15 ≈ 6.67, which makes a deviation of about 93.33 and a mean
        // deviation of about 6.22.
        this.average.put(player, (this.average.get(player) * 14.0D + delayMillis) / 15.0D);
        double deviation = Math.abs(delayMillis - this.average.get(player));
        this.averagediff.put(player, (this.averagediff.get(player) * 14.0D + deviation) / 15.0D);
        double averageDeviation = this.averagediff.get(player);
        int previousResult = this.lastresult.get(player);
        // The cast truncates, so 2.9 and 2.1 both store 2 and count as equal below.
        this.lastresult.put(player, (int)averageDeviation);
        // Count how often the rounded deviation stays the same between clicks
        if (AutoClickerC.isEqual((int)averageDeviation, previousResult)) {
            this.streak.put(player, this.streak.get(player) + ints[2]);
        } else {
            this.streak.put(player, ints[0]);
        }
        // A streak of 51 matching swings is needed, and a truncated deviation of 0 or 1 never
        // flags.
        if (AutoClickerC.isGreater(this.streak.get(player), ints[3]) && AutoClickerC.isAtLeast((int)averageDeviation, ints[4])) {
            this.flagCheck(player);
        }
    }

    private static String decryptDes(String encoded, String key) {
        try {
            SecretKeySpec secretKeySpec = new SecretKeySpec(Arrays.copyOf(MessageDigest.getInstance("").digest(key.getBytes(StandardCharsets.UTF_8)), ints[7]), "DES");
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(ints[4], secretKeySpec);
            return new String(cipher.doFinal(Base64.getDecoder().decode(encoded.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        }
        catch (Exception exception) {
            exception.printStackTrace();
            return null;
        }
    }

    /**
     * onArmAnimation converts this count at 50 ms each, so it treats every call here as one tick.
     */
    public void onFlying(Player player){
        this.ticks.putIfAbsent(player, ints[0]);
        this.ticks.put(player, this.ticks.get(player) + ints[2]);
    }

    private static int[] ints;
    private static String[] strings;
}
