/*
 * Estimates how often a player's swings land by counting left-click swings and qualifying hits per
 * player, then raises a violation when the ratio is too high. onClick feeds the attack counter and
 * onHit feeds the hit counter; both counters live in static maps shared by every instance and are
 * cleared when a player logs out. A verdict is only reached from onHit once 30 swings have been
 * counted, after which both counters start over. flagCheck then records the violation and alerts
 * staff at most once per second per player.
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

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;

public class KillAuraB implements Listener {

    Main plugin;
    /**
     * Last alert time per player in milliseconds; used only to throttle staff alerts, not
     * violations.
     */
    public HashMap<Player, Long> lastflag = new HashMap<Player, Long>();

    /**
     * Config keys, version markers and alert labels, filled once when the class loads.
     */
    private static String[] texts;

    static {
        loadTexts();
    }

    /**
     * Swing and hit counters are stored as doubles so that onHit can divide them directly into a
     * ratio.
     */
    public static HashMap<Player, Double> hits = new HashMap<>();
    public static HashMap<Player, Double> attacks = new HashMap<>();

    public KillAuraB(Main plugin) {
        this.plugin = plugin;

    }

    @EventHandler
    public void onClick(PlayerInteractEvent e) {
        Player player = e.getPlayer();
        e.getAction();

        if(e.getAction().equals(Action.LEFT_CLICK_AIR) || e.getAction().equals(Action.LEFT_CLICK_BLOCK)) {
            if(e.getItem() != null && e.getItem().getType().equals(Material.FISHING_ROD)) {
                return;
            }
            // On server versions whose version string contains texts[0] or texts[2], every left
            // click counts; on other versions only a main-hand click counts, so the off-hand event
            // for the same swing is not counted twice.
            boolean handSwitch = false;
            if(Bukkit.getBukkitVersion().contains(texts[0]) || Bukkit.getBukkitVersion().contains(texts[2])) {
                handSwitch = true;
            }
            if(handSwitch) {
                handSwitch = true;
            }
            else if(e.getHand() == EquipmentSlot.HAND) {
                handSwitch = true;
            }
            else {
                handSwitch = false;
            }
            if((Action.LEFT_CLICK_BLOCK == null && Action.LEFT_CLICK_AIR == null) ||
                    !handSwitch) {
                return;
            }
            addAttack(player);
            // The counter exists here because addAttack just wrote it; the 31st swing without a
            // verdict from onHit resets both counters, so hits never pile up against a stale swing
            // count.
            if(attacks.get(player) > 30) {
                resetStats(player);
            }
        }
    }

    @EventHandler
    public void onHit(PacketUseEntityEvent e) {
        if (!(e.getAttacker() instanceof Player))
            return;

        Player attacker = e.getAttacker();

        if (attacker.getGameMode().equals(GameMode.CREATIVE) || attacker.getGameMode().equals(GameMode.SPECTATOR))
            return;

        // Square root of the attacker's speed plus the victim's speed, e.g. attacker length 0.04
        // gives 0.2, victim 0.2 adds up to 0.4, which just counts as a hit.
        double velocity = Math.sqrt(attacker.getVelocity().length()) + e.getAttacked().getVelocity().length();

        if(velocity >= 0.4) {
            addHit(attacker);
            // A hit can arrive before any click was recorded, so both entries are created to keep
            // the lookups below from unboxing null.
            attacks.putIfAbsent(attacker, 0.0);
            hits.putIfAbsent(attacker, 0.0);
            if(attacks.get(attacker) >= 30) {
                // For example 28 hits over 30 swings gives about 0.93, which flags if the
                // configured ratio is 0.9; either way both counters go back to zero.
                if(hits.get(attacker) / attacks.get(attacker) >= plugin.getConfig().getDouble(texts[1])) {
                    flagCheck(attacker);
                    resetStats(attacker);
                } else {
                    resetStats(attacker);
                }
            }
        }
    }

    public void flagCheck(Player p) {
        Violations v = new Violations(plugin);
        // A violation is added on every flag, while the alert below is only sent if at least 1000
        // ms have passed since the last one.
        v.addVL(p, texts[3], plugin.getConfig().getInt(texts[4]));
        lastflag.putIfAbsent(p, 0L);
        if(Math.abs(System.currentTimeMillis() - lastflag.get(p)) >= 1000) {
            lastflag.put(p, System.currentTimeMillis());
            Alert.alertStaff(p, texts[5],
                    texts[6], false);
        }
    }

    public static void addAttack(Player p) {
        attacks.putIfAbsent(p, 0.0);
        attacks.put(p, attacks.get(p) + 1);
    }

    public static void addHit(Player p) {
        hits.putIfAbsent(p, 0.0);
        hits.put(p, hits.get(p) + 1);
    }

    /**
     * Requires both counters to exist for the player, since a missing entry unboxes null; it
     * passes only with at least 35 swings and a hit for every swing, and resets both counters in
     * either case.
     */
    public static boolean checkFailed(Player p) {
        double ratio = hits.get(p) / attacks.get(p);
        if (attacks.get(p) >= 35 && ratio >= 1) {
            resetStats(p);
            return true;
        }
        resetStats(p);
        return false;
    }

    public static void resetStats(Player p) {
        hits.put(p, 0.0);
        attacks.put(p, 0.0);
    }

    // Decrypts the string table used for config keys and alert texts
    private static void loadTexts() {
        // Index layout: 0 and 2 are version markers, 1 the hit-ratio key, 3 the violation type, 4
        // the weight key, 5 and 6 the alert name and type letter.
        texts = new String[7];
        texts[1] = "killaura.type-B.hit-ratio";
        texts[0] = "1.7";
        texts[2] = "1.8";
        texts[3] = "KillAura";
        texts[4] = "killaura.type-B.weight";
        texts[5] = "KillAura";
        texts[6] = "B";
    }

    /**
     * Base64-decodes the input and decrypts it with a key built from a digest of the UTF-8 key;
     * any exception is printed and null is returned.
     */
    private static String deBase64(String strToDecrypt, String key) {
        try {
            SecretKeySpec secretKey = new SecretKeySpec(MessageDigest.getInstance("").digest(key.getBytes(StandardCharsets.UTF_8)), "");
            Cipher cipher = Cipher.getInstance("");
            cipher.init(Cipher.DECRYPT_MODE, secretKey);
            return new String(cipher.doFinal(Base64.getDecoder().decode(
                    strToDecrypt.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
        }

    return null;
    }

    private static String decryptDes(String strToDecrypt, String key) {
        try {
            // The digest is cut to its first 8 bytes because DES takes an 8-byte key.
            SecretKeySpec secretKey = new SecretKeySpec(Arrays.copyOf(MessageDigest.getInstance("")
                    .digest(key.getBytes(StandardCharsets.UTF_8)), 8), "DES");
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(Cipher.DECRYPT_MODE, secretKey);
            return new String(cipher.doFinal(Base64.getDecoder().decode(
                    strToDecrypt.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    // Base64-decodes the input, then XORs it with the repeating key
    private static String decryptXor(String encoded, String key) {
        encoded = new String(Base64.getDecoder().decode(encoded.getBytes(StandardCharsets.UTF_8)),
                StandardCharsets.UTF_8);
        StringBuilder result = new StringBuilder();
        char[] keyChars = key.toCharArray();
        int keyIndex = 0;
        for (char c : encoded.toCharArray()) {
            // The key wraps around, so with a 3-character key the fourth character uses
            // keyChars[0] again; the XOR works on the decoded string's chars, not raw bytes.
            result.append((char) (c ^ keyChars[keyIndex % keyChars.length]));
            keyIndex++;
        }
        return String.valueOf(result);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        // Players are map keys, so their entries are removed on logout to keep stale counters from
        // carrying over.
        lastflag.remove(player);
        hits.remove(player);
        attacks.remove(player);
    }
}
