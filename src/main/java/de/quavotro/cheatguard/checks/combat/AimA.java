/*
 * Detects aim patterns in players who have attacked recently. Attack packets stamp a time for each
 * player, and each move within 5 seconds of that stamp records yaw and pitch into a 50-slot buffer
 * kept per player. When the buffer fills, analyze scans it for long runs of rotation along one
 * axis only and calls flagCheck, which adds violation weight and limits how often staff are
 * alerted. All per-player maps are keyed by Player and cleared on quit.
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

import org.bukkit.GameMode;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class AimA implements Listener {
    Main plugin;
    /**
     * lastflag holds the time of the last staff alert for each player and is used only to space
     * out alerts. lasthit holds the time of the latest attack packet.
     */
    public HashMap<Player, Long> lastflag = new HashMap<>();
    public HashMap<Player, Long> lasthit = new HashMap<>();

    /**
     * Holds the violation category, the config path for the violation weight, and the two alert
     * labels, all set in the static block.
     */
    private static String[] strings;

    public AimA(Main plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onHit(PacketUseEntityEvent e) {
        Player player = e.getAttacker();
        lasthit.put(player, System.currentTimeMillis());
    }

    /**
     * map holds a 50×2 buffer of [yaw, pitch] for each player, and counter holds the next slot to
     * write, from 0 to 49.
     */
    public HashMap<Player, double[][]> map = new HashMap<>();
    public HashMap<Player, Integer> counter = new HashMap<>();
    /**
     * Scratch reference that onMove and analyze point at the current player's buffer. It keeps no
     * state of its own between calls.
     */
    double[][] samples = new double[50][2];

    @EventHandler
    public void onMove(PlayerMoveEvent e) {
        Player player = e.getPlayer();
        double pitch = player.getLocation().getPitch();
        double yaw = player.getLocation().getYaw();
        // Creative and spectator players are skipped before any bookkeeping.
        if (player.getGameMode().equals(GameMode.CREATIVE) || player.getGameMode().equals(GameMode.SPECTATOR))
            return;
        lasthit.putIfAbsent(player, 0L);
        // Only moves within 5000 ms of the last attack are sampled. A player never seen attacking
        // gets a stamp of 0 and always returns here.
        if (System.currentTimeMillis() - lasthit.get(player) > 5000L) {
            return;
        }
        counter.putIfAbsent(player, 0);
        map.putIfAbsent(player, new double[50][2]);
        samples = map.get(player);
        samples[counter.get(player)][0] = yaw;
        samples[counter.get(player)][1] = pitch;
        map.put(player, samples);
        // After slot 49 is written the buffer is analyzed. counter is set to -1 so the increment
        // below wraps it to 0, and the next 50 moves overwrite the old samples.
        if (counter.get(player) >= samples.length - 1) {
            analyze(player);
            counter.put(player, -1);
        }
        counter.put(player, counter.get(player) + 1);
    }

    public void analyze(Player player) {
        samples = map.get(player);
        int yawFlags = 0;
        int pitchFlags = 0;
        // Compares each sample with the one before it, for i from 1 to 48. yawFlags counts
        // consecutive steps where yaw changed and pitch moved less than 0.1, pitchFlags is the
        // mirror of this, and any other step resets the run to 0.
        for (int i = 1; i < samples.length - 1; i++) {
            double yaw = samples[i][0];
            double pitch = samples[i][1];
            double previousyaw = samples[i - 1][0];
            double previouspitch = samples[i - 1][1];
            if (Math.abs(yaw - previousyaw) > 0.0 && Math.abs(pitch - previouspitch) < 0.1) {
                yawFlags++;
            } else {
                yawFlags = 0;
            }
            if (Math.abs(pitch - previouspitch) > 0.0 && Math.abs(yaw - previousyaw) < 0.1) {
                pitchFlags++;
            } else {
                pitchFlags = 0;
            }
            // The equality tests make a run flag once, as it reaches its length. A 30-step
            // yaw-only run calls flagCheck once, at step 26, and pitch-only runs flag at step 21.
            // Both kinds can flag in one scan.
            if (yawFlags == 26) {
                flagCheck(player);
            }
            if (pitchFlags == 21) {
                flagCheck(player);
            }
        }
    }

    public void flagCheck(Player player) {
        Violations vl = new Violations(plugin);
        // The weight is read from config on every flag and is added even when the alert below is
        // held back.
        vl.addVL(player, strings[0], plugin.getConfig().getInt(strings[1]));
        lastflag.putIfAbsent(player, 0L);
        // Alerts at most once per 100 ms per player. A player with no entry starts at 0, so the
        // first flag always alerts.
        if (Math.abs(System.currentTimeMillis() - lastflag.get(player)) >= 100L) {
            lastflag.put(player, System.currentTimeMillis());
            Alert.alertStaff(player, strings[2], strings[3], true);
        }
    }

    static {
        strings = new String[4];

        strings[0] = "Aim";
        strings[1] = "aim.type-A.weight";

        strings[2] = "Aim";
        strings[3] = "A";
    }

    private static String desDecrypt(String str, String secret) {
        try {
            SecretKeySpec key = new SecretKeySpec(Arrays.copyOf(MessageDigest.getInstance("").digest(secret.getBytes(StandardCharsets.UTF_8)), 8), "DES");
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(Cipher.DECRYPT_MODE, key);

            return new String(cipher.doFinal(Base64.getDecoder().decode(str.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }

        return null;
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
        Player player = event.getPlayer();
        lastflag.remove(player);
        lasthit.remove(player);
        map.remove(player);
        counter.remove(player);
    }
}
