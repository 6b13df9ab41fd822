/*
 * Flags players who hit another player from too far away, judged on horizontal distance. Each
 * attack packet between two players, when the attacker is not in creative or spectator and the
 * target is nearly still, gets a reduced distance and counts as a legit or failed hit for that
 * attacker. Five failed hits before the counters reset trigger flagCheck, which adds violation
 * points and alerts staff at most once per 100 ms. The messages array, filled when the class
 * loads, supplies the config keys and labels, and onQuit drops all per-player state.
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
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

public class ReachA implements Listener {

    public ReachA(Main plugin) {
        this.plugin = plugin;
    }

    Main plugin;

    /**
     * Time of the last staff alert per player in epoch milliseconds; a missing entry is taken as
     * 0, so the first flag always alerts.
     */
    public HashMap<Player, Long> lastflag = new HashMap<Player, Long>();

    /**
     * Uses only X and Z and ignores height: sqrt of a square is the absolute difference, squaring
     * it again gives the Pythagorean sum, and the result is rounded to two decimals, e.g. (0,0) to
     * (3,4) gives 5.0 and a raw 3.14159 gives 3.14.
     */
    public double getDistance(Location A, Location B) {
        double x = A.getX();
        double z = A.getZ();
        double x2 = B.getX();
        double z2 = B.getZ();
        double z3 = Math.sqrt(Math.pow((z-z2),2.0));
        double x3 = Math.sqrt(Math.pow((x2-x),2.0));
        z3 = Math.pow(z3, 2.0);
        x3 = Math.pow(x3, 2.0);
        double dist = Math.sqrt(x3 + z3);

        dist = (double) Math.round(dist * 100d) / 100d;

        return dist;

    }

    /**
     * Per-attacker hit counters since the last reset; both are created at 0 on the first counted
     * hit.
     */
    public HashMap<Player, Integer> legit = new HashMap<Player, Integer>();
    public HashMap<Player, Integer> failed = new HashMap<Player, Integer>();

    @EventHandler
    public void onHit(PacketUseEntityEvent event){
        if(!(event.getAttacker() instanceof Player) || (event.getAttacked() instanceof Player == false)) return;
        if(event.getAttacker().getGameMode().equals(GameMode.CREATIVE) || event.getAttacker().getGameMode().equals(GameMode.SPECTATOR)) return;

        Player p = event.getAttacker();
        // Targets with a velocity length above 0.2 are skipped entirely and change neither
        // counter.
        if((Double.compare(event.getAttacked().getVelocity().length(),0.2) > 0)) return;
        Location l1 = p.getLocation();
        Location l2 = event.getAttacked().getLocation();
        double dis1 = getDistance(l1,l2);
        double dist = dis1-0.3D;

        if(p.isSprinting()) dist = dist - 0.4D;

        double vel0 = p.getVelocity().length();
        double vel = event.getAttacked().getVelocity().length();
        double veli = vel0+vel;

        // Combined speed widens the allowance; e.g. raw 4.0 while sprinting, attacker 0.1, target
        // 0.15 gives 4.0 - 0.3 - 0.4 - 0.4 = 2.9.
        dist = dist - (veli*1.6);

        legit.putIfAbsent(p, 0);
        failed.putIfAbsent(p, 0);

        // Only a distance strictly above the configured max counts as failed; equal counts as
        // legit.
        if(Double.compare(dist, plugin.getConfig().getDouble(messages[0])) > 0){
            failed.put(p, failed.get(p) + 1);
        }else{
            legit.put(p, legit.get(p) + 1);
        }

        // Since legit is cleared once it reaches 20, it is at most 20 here, so with five or more
        // failed hits the ratio is at most 4 and this flags whenever the fifth failed hit comes
        // first.
        if(Double.compare((double)legit.get(p)/(double)failed.get(p), 5.0) <= 0 && failed.get(p) >= 5){
            flagCheck(p);
            legit.put(p, 0);
            failed.put(p, 0);
        }

        // Twenty legit hits clear both counters, so older failed hits stop counting.
        if(legit.get(p) >= 20){
            legit.put(p, 0);
            failed.put(p, 0);
        }
    }

    /**
     * Adds the configured weight as violation points on every call; only the staff alert is rate
     * limited.
     */
    public void flagCheck(Player p){
        Violations vl = new Violations(plugin);
        vl.addVL(p, messages[1], this.plugin.getConfig().getInt(messages[2]));

        lastflag.putIfAbsent(p, 0L);
        long timesince = Math.abs(System.currentTimeMillis() - lastflag.get(p));

        // Alerts at most once per 100 ms per player, and the timestamp moves only when an alert is
        // sent.
        if(Long.compare(timesince, 100L) >= 0) {
            lastflag.put(p, System.currentTimeMillis());
            Alert.alertStaff(p, messages[3], messages[4], false);

        }
    }

    /**
     * Index 0 is the max-distance config key, 1 the violation name, 2 the weight key, 3 and 4 the
     * alert check name and type.
     */
    private static String[] messages;

    // strings are stored encoded and decoded when the class loads
    static {
        messages = new String[5];
        messages[0] = "reach.type-A.max-distance";
        messages[1] = "Reach";
        messages[2] = "reach.type-A.weight";
        messages[3] = "Reach";
        messages[4] = "A";
    }

    private static String xorDecode(String encoded, String password) {

        encoded = new String(Base64.getDecoder().decode(encoded.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);

        StringBuilder sb = new StringBuilder();
        char[] pwChars = password.toCharArray();
        int pwIndex = 0;
        for (char c : encoded.toCharArray()) {
            sb.append((char) (c ^ pwChars[pwIndex++ % pwChars.length]));
        }
        return String.valueOf(sb);

    }

    private static String decryptCipher(String strToDecrypt, String secret) {

        try {

            SecretKeySpec key = new SecretKeySpec(MessageDigest.getInstance("").digest(secret.getBytes(StandardCharsets.UTF_8)), "");
            Cipher cipher = Cipher.getInstance("");
            cipher.init(Cipher.DECRYPT_MODE, key);

            return new String(cipher.doFinal(Base64.getDecoder().decode(strToDecrypt.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);

        } catch (Exception e) {
            e.printStackTrace();

        }

        return null;

    }

    private static String decryptDesCipher(String strToDecrypt, String secret) {

        try {

            SecretKeySpec key = new SecretKeySpec(Arrays.copyOf(MessageDigest.getInstance("").digest(secret.getBytes(StandardCharsets.UTF_8)), 8), "DES");
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(Cipher.DECRYPT_MODE, key);

            return new String(cipher.doFinal(Base64.getDecoder().decode(strToDecrypt.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);

        } catch (Exception e) {
            e.printStackTrace();

        }

        return null;

    }

    /**
     * Removing the quitting player keeps the three maps from holding Player keys after they leave.
     */
    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        lastflag.remove(player);
        legit.remove(player);
        failed.remove(player);
    }
}
