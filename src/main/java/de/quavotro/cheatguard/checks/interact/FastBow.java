/*
 * Flags bow shots fired too soon after the same player's previous shot, given how fast the arrow
 * leaves the bow. Creative and spectator players are skipped; for others the arrow speed is
 * rounded and checked against three time and speed tiers, and the first tier that matches calls
 * flagCheck. Every shot then records its time in lastshot for the next comparison. flagCheck adds
 * weighted violation points and alerts staff at most once per 100 ms. The static block fills
 * intConstants before messages, whose indices come from it.
 */
package de.quavotro.cheatguard.checks.interact;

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

import org.bukkit.GameMode;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityShootBowEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class FastBow implements Listener{

    public FastBow(Main plugin){
        this.plugin = plugin;

    }
    Main plugin;

    public HashMap<Player, Long> lastflag = new HashMap<Player, Long>();
    /**
     * Static, so the shot times are shared by every FastBow instance; a missing entry is 0, so a
     * player's first shot never flags.
     */
    public static HashMap<Player, Long> lastshot = new HashMap<Player, Long>();

    @EventHandler
    public void onBowshot(EntityShootBowEvent event){
        if(!(event.getEntity() instanceof Player)) return;

        Player p = (Player) event.getEntity();
        if(p.getGameMode().equals(GameMode.CREATIVE) || p.getGameMode().equals(GameMode.SPECTATOR)) return;

        double speed = event.getProjectile().getVelocity().length();
        // Rounds to one decimal, e.g. 1.26 becomes 1.3, so the strict comparisons below are made
        // on rounded values.
        speed = (double) Math.round(speed * 10.0) / 10.0;

        lastshot.putIfAbsent(p, 0L);

        // flag shots fired too soon after the previous one for their arrow speed
        if(Long.compare(System.currentTimeMillis() - lastshot.get(p), 300L) < 0 && Double.compare(speed, 0.5) > 0){
            flagCheck(p);

        }else if(Long.compare(System.currentTimeMillis() - lastshot.get(p), 400L) < 0 && Double.compare(speed, 1.0) > 0){
            flagCheck(p);

        }else if(Long.compare(System.currentTimeMillis() - lastshot.get(p), 700L) < 0 && Double.compare(speed,2) > 0){
            flagCheck(p);

        }
        // Updated even after a flag, so each shot is measured against the one just before it.
        lastshot.put(p, System.currentTimeMillis());
    }

    private static String[] messages;
    private static int[] intConstants;

    static {
        // Must run before initStrings, which indexes messages through intConstants and would fail
        // on a null array otherwise.
        initIntConstants();
        initStrings();
    }

    /*
    intConstants[0]: 0,
    intConstants[1]: 1,
    intConstants[2]: 2,
    intConstants[3]: 3
    */

    private static void initStrings() {
        messages = new String[intConstants[3]];
        messages[intConstants[0]] = "FastBow";
        messages[intConstants[1]] = "fastbow.weight";
        messages[intConstants[2]] = "FastBow";
    }

    private static void initIntConstants() {
        intConstants = new int[4];
        intConstants[0] = 0;
        intConstants[1] = 1;
        intConstants[2] = 2;
        intConstants[3] = 3;
    }

    /**
     * Uses messages 0 as the violation name, 1 as the config key for the weight and 2 as the alert
     * label.
     */
    public void flagCheck(Player p){
        Violations vl = new Violations(plugin);
        vl.addVL(p, messages[intConstants[0]], plugin.getConfig().getInt(messages[intConstants[1]]));

        lastflag.putIfAbsent(p, 0L);
        long timesince = Math.abs(System.currentTimeMillis() - lastflag.get(p));

        // Violations are added on every call, but staff are alerted at most once per 100 ms per
        // player.
        if(Long.compare(timesince, 100L) >= 0) {
            lastflag.put(p, System.currentTimeMillis());
            Alert.alertStaff(p, messages[intConstants[2]], false);
        }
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
     * Clears both maps for the leaving player; lastshot is static, so this removal affects every
     * instance.
     */
    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        lastflag.remove(player);
        lastshot.remove(player);
    }
}
