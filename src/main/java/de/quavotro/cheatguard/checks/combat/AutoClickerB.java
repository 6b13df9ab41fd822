/*
 * Detects unusually fast left-clicking into the air by counting each player's main-hand swings
 * over a window of about one second. onClick filters the events and adds each click to the
 * player's count in hits. When a click lands 1000 to 1250 ms after the time stored in lastcheck,
 * it scales the count by 1.2, compares it with the configured maximum and then starts a new
 * window. flagCheck records a violation every time the limit is hit, but it sends a staff alert
 * only when at least 100 ms have passed since the time in lastflag. onQuit drops all three
 * per-player entries. The static initializer must run initInts before initStrings, because the
 * string table is sized and indexed from the integer table.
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

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;

public class AutoClickerB implements Listener {
    private static boolean isPositive(int n) {
        return n > 0;
    }
    private static boolean isNotNull(Object object) {
        return object != null;
    }
    private static boolean isLessThan(int n, int n2) {
        return n < n2;
    }
    private static int compareDoubles(double d, double d2) {
        return d > d2 ? 1 : (d == d2 ? 0 : -1);
    }
    private static String decryptDes(String encoded, String key) {
        try {
            SecretKeySpec secretKeySpec = new SecretKeySpec(Arrays.copyOf(MessageDigest.getInstance("").digest(key.getBytes(StandardCharsets.UTF_8)), ints[8]), "DES");
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(ints[2], secretKeySpec);
            return new String(cipher.doFinal(Base64.getDecoder().decode(encoded.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        }
        catch (Exception exception) {
            exception.printStackTrace();
            return null;
        }
    }
    private static boolean isNegative(int n) {
        return n < 0;
    }
    private static int compareLongs(long l, long l2) {
        return l < l2 ? -1 : (l == l2 ? 0 : 1);
    }
    private static int compareElapsed(long l, long l2) {
        return l < l2 ? -1 : (l == l2 ? 0 : 1);
    }
    private static boolean isSameRef(Object first, Object second) {
        return first == second;
    }
    private static boolean isNonZero(int n) {
        return n != 0;
    }
    private static String decryptString(String encoded, String key) {
        try {
            SecretKeySpec secretKeySpec = new SecretKeySpec(MessageDigest.getInstance("").digest(key.getBytes(StandardCharsets.UTF_8)), "");
            Cipher cipher = Cipher.getInstance("");
            cipher.init(ints[2], secretKeySpec);
            return new String(cipher.doFinal(Base64.getDecoder().decode(encoded.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        }
        catch (Exception exception) {
            exception.printStackTrace();
            return null;
        }
    }
    private static boolean isZero(int n) {
        return n == 0;
    }
    private static boolean isNonNegative(int n) {
        return n >= 0;
    }
    private static void initInts() {
        ints = new int[9];
        AutoClickerB.ints[0] = 0;
        AutoClickerB.ints[1] = " ".length();
        AutoClickerB.ints[2] = "  ".length();
        AutoClickerB.ints[3] = "   ".length();
        AutoClickerB.ints[4] = 4;
        AutoClickerB.ints[5] = 5;
        AutoClickerB.ints[6] = 6;
        AutoClickerB.ints[7] = 7;
        AutoClickerB.ints[8] = 8;
    }

    /**
     * Adds violation level on every call, using the weight read from autoclicker.type-B.weight
     * under the name AutoClicker. A player with no earlier flag starts at 0, so the elapsed time
     * equals the current clock and the first alert goes out. Later alerts within 100 ms of the
     * previous one are dropped, though the violation still counts.
     */
    public void flagCheck(Player player) {
        Violations violations = new Violations(plugin);
        violations.addVL(player, strings[ints[3]], plugin.getConfig().getInt(strings[ints[4]]));
        lastflag.putIfAbsent(player, 0L);
        if (AutoClickerB.isNonNegative(AutoClickerB.compareLongs(Math.abs(System.currentTimeMillis() - this.lastflag.get(player)), 100L))) {
            lastflag.put(player, System.currentTimeMillis());
            Alert.alertStaff(player, strings[ints[5]], strings[ints[6]], ints[1] != 0);
        }
    }

    @EventHandler
    public void onClick(PlayerInteractEvent playerInteractEvent) {
        Player player = playerInteractEvent.getPlayer();
        // Only air left-clicks continue, so clicks on blocks and right-clicks are ignored.
        if (AutoClickerB.isZero(playerInteractEvent.getAction().equals(Action.LEFT_CLICK_AIR) ? 1 : 0)) {
            return;
        }
        // A fishing rod in hand skips the click, while an empty hand gives a null item and is
        // still counted.
        if (AutoClickerB.isNotNull(playerInteractEvent.getItem()) && AutoClickerB.isNonZero(playerInteractEvent.getItem().getType().equals(Material.FISHING_ROD) ? 1 : 0)) {
            return;
        }
        int legacyVersion = ints[0];
        // Server version strings containing 1.8 or 1.7 set legacyVersion, which makes every click
        // count as main-hand without asking the event for its hand.
        if (!AutoClickerB.isZero(Bukkit.getBukkitVersion().contains(strings[ints[0]]) ? 1 : 0) || AutoClickerB.isNonZero(Bukkit.getBukkitVersion().contains(strings[ints[1]]) ? 1 : 0)) {
            legacyVersion = ints[1];
        }
        int mainHand;
        if (AutoClickerB.isNonZero(legacyVersion)) {
            mainHand = ints[1];
        } else if (AutoClickerB.isSameRef(playerInteractEvent.getHand(), EquipmentSlot.HAND)) {
            mainHand = ints[1];
        } else {
            mainHand = ints[0];
        }

        // Action.LEFT_CLICK_AIR is an enum constant, so the null test always passes and mainHand
        // alone decides.
        if (AutoClickerB.isNotNull(Action.LEFT_CLICK_AIR) && AutoClickerB.isNonZero(mainHand)) {
            hits.putIfAbsent(player, ints[0]);
            // The click is counted before the window test, so the click that closes a window is
            // part of that window's total.
            hits.put(player, this.hits.get(player) + ints[1]);
            lastcheck.putIfAbsent(player, 0L);
            // Evaluate the click count when 1000-1250 ms have passed; reset if that window was missed
            if (AutoClickerB.isPositive(AutoClickerB.compareElapsed(System.currentTimeMillis() - this.lastcheck.get(player), 1000L)) && AutoClickerB.isNegative(AutoClickerB.compareElapsed(System.currentTimeMillis() - this.lastcheck.get(player), 1250L))) {
                // Example: with max-cps set to 15, a window closing with 13 clicks gives 15.6 and
                // flags, while 12 clicks give 14.4 and pass.
                if (AutoClickerB.isNonNegative(AutoClickerB.compareDoubles((double) this.hits.get(player) * 1.2, plugin.getConfig().getDouble(strings[ints[2]])))) {
                    this.flagCheck(player);
                }
                // Resetting the start time and the count here begins the next window from this
                // click.
                lastcheck.put(player, System.currentTimeMillis());
                hits.put(player, ints[0]);
                return;
            }
            // Clicks between 1250 and 1500 ms keep adding to the count without a check, and past
            // 1500 ms the window is thrown away. A player's first click sees a lastcheck of 0,
            // lands here, and so opens the first window with a count of zero.
            if (AutoClickerB.isPositive(AutoClickerB.compareElapsed(System.currentTimeMillis() - this.lastcheck.get(player), 1500L))) {
                lastcheck.put(player, System.currentTimeMillis());
                hits.put(player, ints[0]);
            }
        }
    }

    /**
     * lastflag is created at its declaration and the other two maps are created here; plugin
     * supplies the configuration that the limits are read from.
     */
    public AutoClickerB(Main main) {
        hits = new HashMap<>();
        lastcheck = new HashMap<>();
        plugin = main;
    }

    static {
        AutoClickerB.initInts();
        AutoClickerB.initStrings();
    }
    /**
     * Seven slots hold two version markers, the max-cps and weight config keys, and the names
     * passed to the violation and alert calls.
     */
    private static void initStrings() {
        strings = new String[ints[7]];
        AutoClickerB.strings[ints[0]] = "1.8";
        AutoClickerB.strings[ints[1]] = "1.7";
        AutoClickerB.strings[ints[2]] = "autoclicker.type-B.max-cps";
        AutoClickerB.strings[ints[3]] = "AutoClicker";
        AutoClickerB.strings[ints[4]] = "autoclicker.type-B.weight";
        AutoClickerB.strings[ints[5]] = "AutoClicker";
        AutoClickerB.strings[ints[6]] = "B";
    }

    private static String decodeXor(String encoded, String key) {
        String decoded = new String(Base64.getDecoder().decode(encoded.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
        StringBuilder stringBuilder = new StringBuilder();
        char[] keyChars = key.toCharArray();
        int keyIndex = ints[0];
        char[] chars = decoded.toCharArray();
        int length = chars.length;
        int i = ints[0];
        while (AutoClickerB.isLessThan(i, length)) {
            char c = chars[i];
            stringBuilder.append((char)(c ^ keyChars[keyIndex % keyChars.length]));
            ++keyIndex;
            ++i;
        }
        return String.valueOf(stringBuilder);
    }

    private static int[] ints;
    /**
     * Clicks counted in the current window, keyed by player.
     */
    public HashMap<Player, Integer> hits;
    /**
     * Start time in ms of each player's current window.
     */
    public HashMap<Player, Long> lastcheck;
    /**
     * Time in ms of each player's last staff alert, used to keep alerts at least 100 ms apart.
     */
    public HashMap<Player, Long> lastflag = new HashMap<>();
    private static String[] strings;
    Main plugin;

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        hits.remove(player);
        lastcheck.remove(player);
        lastflag.remove(player);
    }
}
