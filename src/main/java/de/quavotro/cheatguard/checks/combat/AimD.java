/*
 * Detects turning that changes yaw while pitch stays exactly the same. As a Bukkit listener,
 * onMove measures the shortest yaw change between the from and to locations with getAngleDiff.
 * Each move that turns at least three degrees with an unchanged pitch raises a per-player streak
 * by one, and any other move lowers it by two. When the streak reaches the threshold set at
 * aim.type-D.threshold, flagCheck adds the configured weight and alerts staff at most once per 200
 * ms. onQuit drops the player's streak and last alert time.
 */
package de.quavotro.cheatguard.checks.combat;

import de.quavotro.cheatguard.main.Alert;
import de.quavotro.cheatguard.main.Main;
import de.quavotro.cheatguard.main.Violations;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class AimD implements Listener {

    public HashMap<Player, Long> lastflag;
    /**
     * Returns the smaller angle between two yaws, from 0 to 180 degrees: for 350 and 10 the raw
     * difference 340 becomes 360 − 340 = 20, and -170 against 170 also gives 20.
     */
    public double getAngleDiff(float yaw, float yaw2) {
        float angleDiff = Math.abs(yaw - yaw2) % 360;
        if (angleDiff > 180) {
            angleDiff = 360 - angleDiff;
        }
        return angleDiff;
    }

    /**
     * Per-player run score for flat-pitch turns; onMove never lets it drop below zero.
     */
    public HashMap<Player, Integer> streak = new HashMap<>();

    Main plugin;
    private static String[] decodedStrings;

    static {
        initDecodedStrings();
    }

    private static void initDecodedStrings() {
        decodedStrings = new String[5];
        decodedStrings[0] = "aim.type-D.threshold";
        decodedStrings[1] = "Aim";
        decodedStrings[2] = "aim.type-D.weight";
        decodedStrings[3] = "Aim";
        decodedStrings[4] = "D";
    }
    private static String decryptDesTrimmedKey(String encryptedText, String key) {
        try {
            MessageDigest md = MessageDigest.getInstance("");
            byte[] keyBytes = Arrays.copyOf(md.digest(key.getBytes(StandardCharsets.UTF_8)), 8);
            java.security.Key secretKey = new javax.crypto.spec.SecretKeySpec(keyBytes, "DES");
            javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("DES");
            cipher.init(javax.crypto.Cipher.DECRYPT_MODE, secretKey);
            byte[] encryptedBytes = java.util.Base64.getDecoder().decode(encryptedText.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            byte[] decryptedBytes = cipher.doFinal(encryptedBytes);
            return new String(decryptedBytes, java.nio.charset.StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static String decryptDes(String encryptedText, String key) {
        try {
            MessageDigest md = MessageDigest.getInstance("");
            byte[] keyBytes = md.digest(key.getBytes(StandardCharsets.UTF_8));
            java.security.Key secretKey = new javax.crypto.spec.SecretKeySpec(keyBytes, "");
            javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("");
            cipher.init(javax.crypto.Cipher.DECRYPT_MODE, secretKey);
            byte[] encryptedBytes = java.util.Base64.getDecoder().decode(encryptedText.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            byte[] decryptedBytes = cipher.doFinal(encryptedBytes);
            return new String(decryptedBytes, java.nio.charset.StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    // Base64-decodes the text, then XORs it with the repeating key
    private static String xorDecode(String encodedString, String key) {
        String decodedBase64 = new String(java.util.Base64.getDecoder().decode(encodedString.getBytes(java.nio.charset.StandardCharsets.UTF_8)), java.nio.charset.StandardCharsets.UTF_8);
        StringBuilder result = new StringBuilder();
        char[] encodedChars = decodedBase64.toCharArray();
        char[] keyChars = key.toCharArray();
        int keyIndex = 0;
        int i = encodedChars.length, b = 0;
        while (b < i) {
            char encodedChar = encodedChars[b];
            result.append((char) (encodedChar ^ keyChars[keyIndex % keyChars.length]));
            keyIndex++;
            b++;
        }
        return result.toString();
    }

    /**
     * Every call adds a violation weighted by aim.type-D.weight; the staff alert is sent only when
     * at least 200 ms have passed since this player's last one, and the first flag always alerts
     * because the stored time starts at 0.
     */
    public void flagCheck(Player player) {
        Violations violations = new Violations(plugin);
        violations.addVL(player, decodedStrings[1], plugin.getConfig().getInt(decodedStrings[2]));
        lastflag.putIfAbsent(player, 0L);
        if (Math.abs(System.currentTimeMillis() - lastflag.get(player)) >= 200) {
            lastflag.put(player, System.currentTimeMillis());
            Alert.alertStaff(player, decodedStrings[3], decodedStrings[4], false);
        }
    }


    public AimD(Main plugin) {
        lastflag = new HashMap<>();
        this.plugin = plugin;
    }

    @EventHandler
    public void onMove(PlayerMoveEvent event) {
        double yawChange = getAngleDiff(event.getTo().getYaw(), event.getFrom().getYaw());
        // Turning the yaw noticeably without any pitch change builds up the streak
        if (event.getFrom().getPitch() == event.getTo().getPitch() && yawChange >= 3 && event.getFrom().getPitch() != 90 && event.getTo().getPitch() != 90) {
            // A move counts here only when neither pitch is exactly 90 (looking straight down);
            // otherwise it goes to the decay branch.
            streak.putIfAbsent(event.getPlayer(), 0);
            streak.put(event.getPlayer(), streak.get(event.getPlayer()) + 1);
        } else {
            streak.putIfAbsent(event.getPlayer(), 0);
            // Other moves take two off, floored at zero, e.g. 4 to 2 to 0 to 0, so the streak only
            // climbs while qualifying turns clearly outnumber other moves.
            streak.put(event.getPlayer(), Math.max(0, streak.get(event.getPlayer()) - "  ".length()));
        }
        // Flags on every move while the streak stays at or above the threshold, e.g. with a
        // threshold of 8, the eighth qualifying turn in a row flags and so does each next one. A
        // missing key reads as 0 through Bukkit's getInt, and then every move flags.
        if (streak.get(event.getPlayer()) >= plugin.getConfig().getInt(decodedStrings[0])) flagCheck(event.getPlayer());

    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        // Clearing both entries keeps the maps from holding the player after they leave, so a
        // rejoin starts with a zero streak and an immediate first alert.
        lastflag.remove(player);
        streak.remove(player);
    }
}
