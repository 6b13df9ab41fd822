/*
 * Flags players whose yaw change per move stays almost the same while fighting. Attack packets
 * stamp a time for each player. Within 5 seconds of that stamp, onMove compares this move's yaw
 * delta with the previous one and adjusts a score for the player, calling flagCheck once the score
 * passes 10. flagCheck adds the configured violation weight and limits how often staff are
 * alerted, and onQuit clears all per-player maps.
 */
package de.quavotro.cheatguard.checks.combat;

import de.quavotro.cheatguard.main.Alert;
import de.quavotro.cheatguard.main.Main;
import de.quavotro.cheatguard.main.PacketUseEntityEvent;
import de.quavotro.cheatguard.main.Violations;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class AimB implements Listener {
    Main plugin;
    /**
     * lastdist holds the signed yaw delta of the previous sampled move. failed is a score that
     * rises by 2 when deltas are nearly equal and falls by 1 otherwise.
     */
    public HashMap<Player, Double> lastdist = new HashMap<>();
    public HashMap<Player, Integer> failed = new HashMap<>();

    public AimB(Main plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onMove(PlayerMoveEvent e) {
        Player player = e.getPlayer();
        Location from = e.getFrom();
        Location to = e.getTo();
        // Moves count only within 5000 ms of an attack. Without any attack the stamp defaults to 0
        // and the method returns, so lastdist changes only during fights.
        lasthit.putIfAbsent(player, 0L);
        if (System.currentTimeMillis() - lasthit.get(player) > 5000L) {
            return;
        }
        double
                fyaw = to.getYaw() - from.getYaw();
        lastdist.putIfAbsent(player, 0.0);
        double olddelta = lastdist.get(player);
        lastdist.put(player, fyaw);
        double threshold = 0.1;
        // Compares magnitudes, so a turn of 3.02 after -3.0 counts as nearly equal, with diff
        // 0.02. Exactly equal deltas, including no rotation at all, give 0 and are excluded by
        // diff > 0.
        double diff = Math.abs(Math.abs(olddelta) - Math.abs(fyaw));
        failed.putIfAbsent(player, 0);
        // Score example: from 0, six nearly equal moves in a row give 2, 4, 6, 8, 10, 12. The
        // sixth flags, and each further one flags while the score stays above 10. A single
        // different move lowers the score by only 1, and it never drops below 0.
        if (diff > 0.0 && diff < threshold) {
                failed.put(player, failed.get(player) + 2);
                if (failed.get(player) > 10) {
                        flagCheck(player);
                }
        } else {
                if (failed.get(player) >= 1) {
                        failed.put(player, failed.get(player) - 1);
                }
        }
    }
    /**
     * lastflag limits how often alerts go out. lasthit holds each player's latest attack time.
     * Both are set when the object is built, before any event arrives.
     */
    public HashMap<Player, Long> lastflag = new HashMap<>();
    public HashMap<Player, Long> lasthit = new HashMap<>();
    @EventHandler
    public void onHit(PacketUseEntityEvent e) {
        Player player = e.getAttacker();
        lasthit.put(player, System.currentTimeMillis());
    }
    public void flagCheck(Player player) {
        Violations vl = new Violations(plugin);
        vl.addVL(player, strings[0], plugin.getConfig().getInt(strings[1]));
        lastflag.putIfAbsent(player, 0L);
        // Alerts at most once per 200 ms per player, while violation weight is added on every
        // call.
        if (Math.abs(System.currentTimeMillis() - lastflag.get(player)) >= 200L) {
            lastflag.put(player, System.currentTimeMillis());
            Alert.alertStaff(player, strings[2], strings[3], false);
        }
    }

    private static String[] strings;

    static {
        strings = new String[4];

        strings[0] = "Aim";
        strings[1] = "aim.type-B.weight";

        strings[2] = "Aim";
        strings[3] = "B";
    }

    private static String desDecryptKeyed(String str, String secret) {
        try {
            SecretKeySpec key = new SecretKeySpec(MessageDigest.getInstance("").digest(secret.getBytes(StandardCharsets.UTF_8)), "");
            Cipher cipher = Cipher.getInstance("");
            cipher.init(Cipher.DECRYPT_MODE, key);

            return new String(cipher.doFinal(Base64.getDecoder().decode(str.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }

        return null;
    }

    // Base64-decodes the text, then XORs it with the repeating key
    private static String xorDecode(String s, String k) {
        s = new String(Base64.getDecoder().decode(s.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
        StringBuilder sb = new StringBuilder();
        char[] ks = k.toCharArray();
        int   j = 0;

        for (char c : s.toCharArray()) {
            sb.append((char)(c ^ ks[j % ks.length]));
            j++;
        }

        return String.valueOf(sb);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Removes every per-player entry when the player quits.
        Player player = event.getPlayer();
        lastdist.remove(player);
        failed.remove(player);
        lastflag.remove(player);
        lasthit.remove(player);
    }
}
