/*
 * Flags any attack made by a player who is sleeping or dead, states in which a hit should not be
 * possible. Creative and spectator players are skipped. Each detection adds the configured weight
 * as a violation, and staff alerts for a player are throttled to one per 100 ms.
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
import org.bukkit.event.player.PlayerQuitEvent;

public class KillAuraC implements Listener {

    Main plugin;
    public HashMap<Player, Long> lastflag = new HashMap<Player, Long>();

    /**
     * Violation type, weight config key, and the alert name and type letter, indexed 0 to 3.
     */
    private static String[] texts;

    static {
        loadTexts();
    }

    public KillAuraC(Main plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onHit(PacketUseEntityEvent e) {
        if (!(e.getAttacker() instanceof Player))
            return;

        Player attacker = e.getAttacker();

        if (attacker.getGameMode().equals(GameMode.CREATIVE) || attacker.getGameMode().equals(GameMode.SPECTATOR))
            return;

        // No counting or threshold here: a single hit in either state is enough to flag.
        if(attacker.isSleeping() || attacker.isDead()) {
            flagCheck(attacker);
        }
    }

    public void flagCheck(Player p) {
        Violations v = new Violations(plugin);
        // The violation weight is read from config each time, so a changed value applies to the
        // next flag.
        v.addVL(p, texts[0], plugin.getConfig().getInt(texts[1]));
        lastflag.putIfAbsent(p, 0L);
        // Only the alert is throttled; with lastflag starting at 0 the first flag always alerts,
        // e.g. a second flag 60 ms later adds a violation but sends no alert.
        if(Math.abs(System.currentTimeMillis() - lastflag.get(p)) >= 100) {
            lastflag.put(p, System.currentTimeMillis());
            Alert.alertStaff(p, texts[2],
                    texts[3], false);
        }
    }

    // Decrypts the string table used for config keys and alert texts
    private static void loadTexts() {
        texts = new String[4];
        texts[0] = "KillAura";
        texts[1] = "killaura.type-C.weight";
        texts[2] = "KillAura";
        texts[3] = "C";
    }

    /**
     * Base64-decodes the input and decrypts it with a key derived from a digest of the UTF-8 key;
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
            // DES needs an 8-byte key, so only the first 8 bytes of the digest are kept.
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

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // lastflag is this class's only per-player state, so it alone is cleared on logout.
        lastflag.remove(event.getPlayer());
    }
}
