/*
 * Flags a player who damages another entity while aiming almost straight at that entity's
 * location, adding violation points on every such hit and alerting staff at most once per 200 ms
 * per player. onHit keeps only player damagers, isLookingAt does the aim test, and flagCheck
 * records the violation and throttles alerts through the per-player lastflag times, which onQuit
 * discards. The static initializer fills the numeric table before the string table, and the
 * constructor must run before any event so that the shared plugin reference is set.
 */
package de.quavotro.cheatguard.checks.combat;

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

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.util.Vector;

public class KillAuraI implements Listener {
    private static String[] decodedStrings;
    private static int[] intConstants;
    static Main plugin;
    public HashMap<Player, Long> lastflag = new HashMap<Player, Long>();

    static {
        // initConstants must run first, because initStrings sizes and indexes its array from
        // intConstants and both decrypt helpers read the cipher mode and key length from it.
        KillAuraI.initConstants();
        KillAuraI.initStrings();
    }

    private static String decryptDes(final String data, final String key) {
        try {
            // The key is the MD5 digest of the key text cut to its first 8 bytes
            // (intConstants[5]), the length a DES key takes; mode intConstants[2] is 2, which is
            // Cipher.DECRYPT_MODE.
            final SecretKeySpec secretKey = new SecretKeySpec(Arrays.copyOf(MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8)), KillAuraI.intConstants[5]), "DES");
            final Cipher cipher = Cipher.getInstance("DES");
            cipher.init(KillAuraI.intConstants[2], secretKey);
            return new String(cipher.doFinal(Base64.getDecoder().decode(data.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        } catch (final Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static void initStrings() {
        // Four slots, filled at indexes 0 to 3 through intConstants[1], [0], [2] and [3].
        KillAuraI.decodedStrings = new String[KillAuraI.intConstants[4]];
        KillAuraI.decodedStrings[KillAuraI.intConstants[1]] = decryptBlowfish("1vzRBf60k0au97ec5bp+kw==", "INZkE");
        KillAuraI.decodedStrings[KillAuraI.intConstants[0]] = decryptBlowfish("FIZha4PZU394WuUs0cetsmuYBHCk8n0x", "QRnXX");
        KillAuraI.decodedStrings[KillAuraI.intConstants[2]] = decryptDes("Bah8eCJ/wNVZpEllkzSYAA==", "vsNfB");
        KillAuraI.decodedStrings[KillAuraI.intConstants[3]] = decryptBlowfish("RKAcQOoF9WU=", "bQptd");
    }

    private static void initConstants() {
        (KillAuraI.intConstants = new int[6])[0] = " ".length();
        KillAuraI.intConstants[1] = 0;
        KillAuraI.intConstants[2] = "  ".length();
        KillAuraI.intConstants[3] = "   ".length();
        KillAuraI.intConstants[4] = 4;
        KillAuraI.intConstants[5] = 8;
    }

    private static boolean isNonNegative(final int n) {
        return n >= 0;
    }

    private static boolean isPositive(final int n) {
        return n > 0;
    }

    public void flagCheck(final Player player) {
        final Violations v = new Violations(KillAuraI.plugin);
        // Points are added on every call, with the amount read from the plugin configuration; only
        // the staff alert below is throttled.
        v.addVL(player, KillAuraI.decodedStrings[KillAuraI.intConstants[1]], KillAuraI.plugin.getConfig().getInt(KillAuraI.decodedStrings[KillAuraI.intConstants[0]]));
        // A player without an entry starts at 0, so their first flag always passes the 200 ms
        // test, and Math.abs keeps the gap positive if the clock moves backwards. Example: two
        // flags 150 ms apart give a gap of 150, so only the first of them alerts.
        this.lastflag.putIfAbsent(player, 0L);
        if (isNonNegative(compareLongs(Math.abs(System.currentTimeMillis() - this.lastflag.get(player)), 200L))) {
            this.lastflag.put(player, System.currentTimeMillis());
            Alert.alertStaff(player, KillAuraI.decodedStrings[KillAuraI.intConstants[2]], KillAuraI.decodedStrings[KillAuraI.intConstants[3]], (KillAuraI.intConstants[1] != 0));
        }
    }

    private static String decryptBlowfish(final String data, final String key) {
        try {
            // Unlike the DES helper, the whole 16-byte MD5 digest serves as the Blowfish key.
            final SecretKeySpec secretKey = new SecretKeySpec(MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8)), "Blowfish");
            final Cipher cipher = Cipher.getInstance("Blowfish");
            cipher.init(KillAuraI.intConstants[2], secretKey);
            return new String(cipher.doFinal(Base64.getDecoder().decode(data.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        } catch (final Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private boolean isLookingAt(final Player player, final Location location) {
        final Location eye = player.getEyeLocation();
        // The target point is the entity's location, not its eyes, measured from the damager's eye
        // position.
        final Vector toEntity = location.toVector().subtract(eye.toVector());
        final double dot = toEntity.normalize().dot(eye.getDirection());
        // Both vectors are unit length, so the dot product is the cosine of the aim error and
        // above 0.99 means within about 8 degrees. If the point equals the eye, normalize yields
        // NaN, compareDoubles returns -1 and the method answers false.
        if (isPositive(compareDoubles(dot, 0.99))) {
            return KillAuraI.intConstants[0] != 0;
        }
        return KillAuraI.intConstants[1] != 0;
    }

    private static int compareLongs(final long n, final long n2) {
        return (n < n2) ? -1 : ((n == n2) ? 0 : 1);
    }

    private static int compareDoubles(final double n, final double n2) {
        return (n > n2) ? 1 : ((n == n2) ? 0 : -1);
    }

    public KillAuraI(final Main plugin) {
        KillAuraI.plugin = plugin;
    }

    private static boolean isZero(final int n) {
        return n == 0;
    }

    @EventHandler
    public void onHit(final EntityDamageByEntityEvent event) {
        // Damagers that are not players, such as mobs or projectile entities, are ignored.
        if (isZero((event.getDamager() instanceof Player) ? 1 : 0)) {
            return;
        }
        final Player damager = (Player) event.getDamager();
        if (isZero(this.isLookingAt(damager, event.getEntity().getLocation()) ? 1 : 0)) {
            return;
        }
        this.flagCheck(damager);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Drops the player's throttle time so the map keeps no entries for players who have left.
        lastflag.remove(event.getPlayer());
    }
}
