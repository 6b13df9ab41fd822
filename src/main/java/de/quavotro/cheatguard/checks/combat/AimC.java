/*
 * Detects aim that moves the player's pitch in whole-degree steps. onPacket compares each
 * eye-pitch reading with the one stored for that player and counts consecutive non-zero
 * whole-number changes in vl. When that count reaches ten, it calls flagCheck, which records a
 * weighted violation and alerts staff. The three maps, all keyed by Player, hold the last pitch,
 * the run length and the last alert time.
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

public class AimC {

    /**
     * Last pitch seen per player; onPacket overwrites it at the end of every call, so the next
     * diff is taken against this reading.
     */
    public HashMap<Player, Double> pitch = new HashMap<>();
    /**
     * Time in milliseconds of this player's last staff alert, used by flagCheck to throttle
     * alerts; created in the constructor.
     */
    public HashMap<Player, Long> lastflag;
    Main plugin;
    private static String[] decodedStrings;

    static {
        initDecodedStrings();
    }

    private static void initDecodedStrings() {
        decodedStrings = new String[4];
        decodedStrings[0] = "Aim";
        decodedStrings[1] = "aim.type-C.weight";
        decodedStrings[2] = "Aim";
        decodedStrings[3] = "C";
    }

    private static String decryptDes(String encryptedText, String key) {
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
     * Every call adds a violation weighted by aim.type-C.weight, but staff are alerted only when
     * at least 200 ms have passed since this player's last alert; the first flag compares against
     * 0 and so always alerts.
     */
    public void flagCheck(Player player) {
        Violations violations = new Violations(plugin);
        violations.addVL(player, decodedStrings[0], plugin.getConfig().getInt(decodedStrings[1]));
        lastflag.putIfAbsent(player, 0L);
        if (Math.abs(System.currentTimeMillis() - lastflag.get(player)) >= 200) {
            lastflag.put(player, System.currentTimeMillis());
            Alert.alertStaff(player, decodedStrings[2], decodedStrings[3], false);
        }
    }


    public AimC(Main plugin) {
        lastflag = new HashMap<>();
        this.plugin = plugin;
    }
    /**
     * Length of the current run of whole-degree pitch changes per player.
     */
    public HashMap<Player, Integer> vl = new HashMap<>();
    public void onPacket(Object packet, Player player) {
        double currentPitch = player.getEyeLocation().getPitch();

        // The first reading for a player is stored before diffing, so that call sees a diff of 0
        // and resets the counter.
        pitch.putIfAbsent(player, currentPitch);
        double diff = Math.abs(currentPitch - pitch.get(player));
        // Fractional or zero pitch changes reset the counter; whole-number steps count up
        if ((Math.round(diff) != diff && (diff % 1.0) != 0) || diff == 0) {
            vl.put(player, 0);
        } else {
            vl.putIfAbsent(player, 0);
            // Adds one per step, e.g. pitch 10.0 to 12.0 to 15.0 counts 1 then 2, and from the
            // tenth step on every further whole-degree step flags again.
            vl.put(player, vl.get(player) + " ".length());
            if (vl.get(player) >= 10) {
                flagCheck(player);
            }
        }
        pitch.put(player, currentPitch);
    }
}
