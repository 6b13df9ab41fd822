/*
 * Flags scaffolding by matching placements made while looking steeply down against pitch movement.
 * Move events count the moves since the last placement and record the time of any pitch change
 * above 5 degrees. Each placement at pitch 70 or more then updates two streaks: one for placements
 * within 100 ms of such a pitch change, and one for placements separated by only one or two move
 * events. Either streak reaching 5 reports through flagCheck, every checked placement resets the
 * move count, and quitting removes the per-player entries.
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
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class ScaffoldB implements Listener {

    /**
     * Time in ms of the last pitch change over 5 degrees, set in onLook and read in onPlace.
     */
    public HashMap<Player, Long> lastlook;
    /**
     * Move events since the last checked placement.
     */
    public HashMap<Player, Integer> lookcounter;
    /**
     * Consecutive placements within 100 ms of a large pitch change.
     */
    public HashMap<Player, Integer> failedfast;
    /**
     * Consecutive placements preceded by exactly one or two move events.
     */
    public HashMap<Player, Integer> failedpattern;
    public HashMap<Player, Long> lastflag;

    Main plugin;

    public ScaffoldB(Main plugin) {
        this.plugin = plugin;
        lastlook = new HashMap<>();
        lastflag = new HashMap<>();
        lookcounter = new HashMap<>();
        failedfast = new HashMap<>();
        failedpattern = new HashMap<>();
    }

    @EventHandler
    public void onPlace(BlockPlaceEvent event) {
        Player p = event.getPlayer();

        if(isNonZero(p.getGameMode().equals(GameMode.CREATIVE) ? 1 : 0)) return;
        // A pitch below 70 is skipped, so only placements made while looking steeply down are
        // checked.
        if(isNegative(compareDoubles(p.getLocation().getPitch(), 70))) return;

        failedpattern.putIfAbsent(p, intTable[0]);

        failedfast.putIfAbsent(p, intTable[0]);

        lastlook.putIfAbsent(p, 0L);
        // Example: a pitch change at t and a placement at t+60 ms extend the streak; a gap of 100
        // ms or more resets it to 0. While lastlook is still 0, the gap is the whole clock value,
        // so the streak resets.
        if(isNegative(compareLongValues(System.currentTimeMillis() - lastlook.get(p), 100))) {
            failedfast.put(p, failedfast.get(p) + intTable[1]);
        } else {
            failedfast.put(p, intTable[0]);
        }

        lookcounter.putIfAbsent(p, intTable[0]);
        // A lookcounter of 0, or 3 or more, resets the pattern streak; exactly 1 or 2 moves
        // between placements extends it.
        if(!isPositive(lookcounter.get(p)) || !isLess(lookcounter.get(p), intTable[2])) {
            failedpattern.put(p, intTable[0]);
        } else {
            failedpattern.put(p, failedpattern.get(p) + intTable[1]);
        }

        // Returns without flagging unless one streak has reached 5. Neither streak is reset by a
        // flag, so each further matching placement flags again.
        if(isLess(failedpattern.get(p), intTable[3]) && !isAtLeast(failedfast.get(p), intTable[3])) {
            lookcounter.put(p, intTable[0]);
            return;
        }
        flagCheck(p);

        lookcounter.put(p, intTable[0]);
    }

    /**
     * Adds violation level on every call; the staff alert is limited to once per 200 ms per
     * player.
     */
    public void flagCheck(Player p) {
        Violations v = new Violations(plugin);
        v.addVL(p, stringTable[0], plugin.getConfig().getInt(stringTable[1]));
        lastflag.putIfAbsent(p, 0L);
        if(isNonNegative(compareLongs(Math.abs(System.currentTimeMillis() - lastflag.get(p)), 200))) {
            lastflag.put(p, System.currentTimeMillis());
            // The indexes resolve to stringTable[2] and stringTable[3], and the last argument is
            // false.
            Alert.alertStaff(p, stringTable[intTable[4]], stringTable[intTable[2]], intTable[0] != 0);
        }
    }

    @EventHandler
    public void onLook(PlayerMoveEvent event) {
        Player p = event.getPlayer();

        lookcounter.putIfAbsent(p, intTable[0]);
        lookcounter.put(p, lookcounter.get(p) + intTable[1]);

        // Example: a pitch change from 60 to 80 differs by 20, which is above 5, so the time is
        // stored; a change of exactly 5 is not.
        if(compareDoublesDescending(Math.abs(event.getFrom().getPitch() - event.getTo().getPitch()), 5) > 0) lastlook.put(p, System.currentTimeMillis());
    }

    /**
     * Digests the secret to form the key, then Base64-decodes and decrypts the input; on any
     * exception it prints the trace and returns null.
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
     * Base64-decodes the message, then XORs each char with the key cycled from index intTable[0].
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

    private static int compareDoublesDescending(double d1, double d2) {
        return d1 > d2 ? 1 : d1 == d2 ? 0 : -1;
    }

    private static boolean isNegative(int i) { return i < 0; }

    private static boolean isAtLeast(int i, int i1) { return i >= i1; }

    private static boolean isLess(int i, int i1) { return i < i1; }

    private static boolean isPositive(int i) { return i > 0; }

    private static boolean isNonZero(int i) { return i != 0; }

    private static boolean isNonNegative(int i) { return i >= 0; }

    /**
     * Must run first, because initStrings uses these values both as the array length (4) and as
     * indexes.
     */
    private static void initIntTable() {
        intTable = new int[6];
        intTable[0] = 0;
        intTable[1] = 1;
        intTable[2] = 3;
        intTable[3] = 5;
        intTable[4] = 2;
        intTable[5] = 4;
    }

    private static void initStrings() {
        stringTable = new String[intTable[5]];
        stringTable[intTable[0]] = "Scaffold";
        stringTable[intTable[1]] = "scaffold.type-B.weight";
        stringTable[intTable[4]] = "Scaffold";
        stringTable[intTable[2]] = "B";
    }

    private static String[] stringTable;
    private static int[] intTable;

    static {
        initIntTable();
        initStrings();
    }

    /**
     * Removes every map entry for the leaving player.
     */
    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        lastlook.remove(player);
        lookcounter.remove(player);
        failedfast.remove(player);
        failedpattern.remove(player);
        lastflag.remove(player);
    }
}
