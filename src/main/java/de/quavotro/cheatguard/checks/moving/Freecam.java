/*
 * Flags a player when two seconds or more pass without a call to onFlying while a timer started by
 * onKeepAlive is running. Code elsewhere calls both public handlers. onFlying only stamps the
 * time. onKeepAlive starts, per player, a Bukkit timer that checks that stamp once per second, and
 * the timing map ensures a player has at most one such timer. flagCheck may set the player back,
 * adds violation points and alerts staff at most every 100 ms.
 */
package de.quavotro.cheatguard.checks.moving;

import de.quavotro.cheatguard.features.Canceling;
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
import org.bukkit.scheduler.BukkitRunnable;

public class Freecam {

    Main plugin;

    public HashMap<Player, Integer> streak = new HashMap<>();
    /**
     * Time of the last onFlying call per player, seeded by onKeepAlive so a newly seen player has
     * a starting point.
     */
    public HashMap<Player, Long> lastflying = new HashMap<>();
    public HashMap<Player, Long> lastflag = new HashMap<>();
    /**
     * Marks a running timer; the timer removes the entry when it stops.
     */
    public HashMap<Player, Boolean> timing = new HashMap<>();

    private static String[] messages;

    private static int[] indexes;

    private static void initIndexes() {

        indexes = new int[6];
        indexes[0] = 0;
        indexes[1] = 1;
        indexes[5] = 5;
        indexes[2] = 2;
        indexes[4] = 4;
        indexes[3] = 3;
    }

    private static void initMessages() {
        // Five slots: the enable and setback config keys, the violation name, the weight key and
        // the alert name.
        messages = new String[indexes[5]];
        messages[indexes[0]] = "freecam.enabled";
        messages[indexes[1]] = "freecam.cancel";
        messages[indexes[2]] = "Freecam";
        messages[indexes[3]] = "freecam.weight";
        messages[indexes[4]] = "Freecam";
    }

    static {
        initIndexes();
        initMessages();
    }

    /**
     * Returns at once when freecam.enabled is false, so no timer starts and no flag can occur.
     */
    public void onKeepAlive(Object event, Player p) {

        if (isZero(plugin.getConfig().getBoolean(messages[indexes[0]]) ? 1 : 0))
            return;

        // Seeding with the current time instead of 0 gives a newly seen player the full two
        // seconds before a flag is possible.
        lastflying.putIfAbsent(p, System.currentTimeMillis());
        "".length();
        // putIfAbsent returns the previous value, so a non-null result means this player's timer
        // already exists.
        if (timing.putIfAbsent(p, true) != null) return; // one timer a player at a time
        // runTaskTimer runs this on the main thread after 20 ticks and then every 20 ticks, one
        // second apiece at the normal 20 ticks per second.
        new BukkitRunnable() {

            int i;

            {
                // Counts completed runs of this timer.
                i = indexes[0];
                "".length();
            }

            @Override
            public void run() {
                // checks once per second for at most 20 runs while the player is online
                if (isNonZero(p.isOnline() ? 1 : 0) && isLessThan(i, 20)) {
                    // Example: a last onFlying call 2.5 s ago gives 2500 ≥ 2000 and flags; each
                    // later run flags again while the gap lasts.
                    if (isNonNegative(compareLongs(System.currentTimeMillis() - lastflying.get(p), 2000))) {
                        flagCheck(p);
                        "".length();
                    }
                } else {
                    // Removing the marker lets the next onKeepAlive start a fresh timer, whether
                    // the timer stopped after 20 runs or because the player went offline.
                    timing.remove(p);
                    cancel();
                }
                // The counter rises after the check, so runs with i from 0 to 19 check and the
                // 21st run stops the timer.
                i += indexes[1];
            }
        }.runTaskTimer(plugin, 20, 20);
        "".length();
    }

    public void onFlying(Object event, Player p) {
        // Only refreshes the timestamp; the timer does all the checking.
        lastflying.put(p, System.currentTimeMillis());
        "".length();
    }

    /**
     * Setback and points apply on every call; only the staff alert is limited to once per 100 ms
     * per player.
     */
    public void flagCheck(Player p) {
        if (isNonZero(plugin.getConfig().getBoolean(messages[indexes[1]]) ? 1 : 0))
            Canceling.setBack(p);

        Violations vl = new Violations(plugin);
        // Adds the configured freecam.weight as points under the name Freecam.
        vl.addVL(p, messages[indexes[2]], plugin.getConfig().getInt(messages[indexes[3]]));

        lastflag.putIfAbsent(p, 0L);
        "".length();
        if (isNonNegative(compareLongs(Math.abs(System.currentTimeMillis() - lastflag.get(p)), 100L))) {
            lastflag.put(p, System.currentTimeMillis());
            "".length();
            // Passes no type label, and indexes[0] == 1 always evaluates to false.
            Alert.alertStaff(p, messages[indexes[4]], indexes[0] == 1);
        }
    }

    /**
     * Returns -1, 0 or 1, the sign of the comparison.
     */
    private static int compareLongs(long n, long n2) {
        return n < n2 ? -1 : n == n2 ? 0 : 1;
    }

    private static boolean isZero(int n) {
        return n == 0;
    }

    private static boolean isNonZero(int n) {
        return n != 0;
    }

    private static boolean isLessThan(int n, int n2) {
        return n < n2;
    }

    private static boolean isNonNegative(int n) {
        return n >= 0;
    }

    /**
     * Keeps the plugin for config reads, violation tracking and scheduling the timer.
     */
    public Freecam(Main instance) {
        plugin = instance;
    }

    // Base64-decodes the input and XORs it with the repeating key
    private static String decodeXor(String s, String s2) {
        s = new String(Base64.getDecoder().decode(s.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
        StringBuilder decodeString = new StringBuilder();
        char[] charArr = s2.toCharArray();
        int j = indexes[0];
        char[] s_charArr = s.toCharArray();
        int s_charArr_length = s_charArr.length;
        int i = indexes[0];
        while (isLessThan(i, s_charArr_length)) {
            char c = s_charArr[i];
            decodeString.append((char) (c ^ charArr[j % charArr.length]));
            "".length();
            j++;
            i++;
            "".length();
        }
        return String.valueOf(decodeString);
    }

    // Decrypts Base64 ciphertext with a key taken from the digest of the password
    private static String decryptDes(String s, String s2) {
        try {
            SecretKeySpec desKey = new SecretKeySpec(MessageDigest.getInstance("").digest(s2.getBytes(StandardCharsets.UTF_8)), "");
            Cipher c = Cipher.getInstance("");
            c.init(Cipher.DECRYPT_MODE, desKey);
            return new String(c.doFinal(Base64.getDecoder().decode(s.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

}
