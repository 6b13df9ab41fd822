/*
 * Flags players whose attacks look automated by combining move-event rotation data with attack
 * packets. onMove stores each player's latest rotation deltas and the move's "from" location;
 * onHit reads those values to run two independent scores: a hit-angle ratio over a window of
 * attacks, and a count of hits that follow large pitch changes. Either score can call flagCheck,
 * which records a weighted violation and alerts staff. All per-player state lives in maps keyed by
 * the Player object and is removed on quit.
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
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class KillAuraG implements Listener
{
    Main plugin;

    public KillAuraG(final Main plugin) {
        // Every map is created here so the event handlers can read and write them without null
        // checks on the maps themselves.
        this.yaw = new HashMap<Player, Double>();
        this.pitch = new HashMap<Player, Double>();
        this.deltayaw = new HashMap<Player, Double>();
        this.deltapitch = new HashMap<Player, Double>();
        this.loc = new HashMap<Player, Location>();
        this.lastloc = new HashMap<Player, Location>();
        this.vl1 = new HashMap<Player, Double>();
        this.vl2 = new HashMap<Player, Integer>();
        this.vl3 = new HashMap<Player, Integer>();
        this.failed = new HashMap<Player, Integer>();
        this.legit = new HashMap<Player, Integer>();
        this.plugin = plugin;
    }

    @EventHandler
    public void onMove(final PlayerMoveEvent e) {
        final Player p = e.getPlayer();
        final Location from = e.getFrom();
        final Location to = e.getTo();
        // Creative and spectator moves are not recorded, so later hits in those modes see whatever
        // values were stored before the mode change.
        if (!p.getGameMode().equals(GameMode.CREATIVE) && !p.getGameMode().equals(GameMode.SPECTATOR)) {
            // Values are rounded to two decimals, e.g. a yaw of 12.3456 becomes
            // Math.round(1234.56) / 100.0 = 12.35.
            this.yaw.put(p, Math.round(from.getYaw() * 100.0) / 100.0);
            this.pitch.put(p, Math.round(from.getPitch() * 100.0) / 100.0);
            this.deltayaw.put(p, Math.round(Math.abs(from.getYaw() - to.getYaw()) * 100.0) / 100.0);
            this.deltapitch.put(p, Math.round(Math.abs(from.getPitch() - to.getPitch()) * 100.0) / 100.0);
            this.loc.put(p, to);
            this.lastloc.put(p, from);
        }
    }

    public HashMap<Player, Double> yaw;
    public HashMap<Player, Double> pitch;
    public HashMap<Player, Double> deltayaw;
    public HashMap<Player, Double> deltapitch;
    public HashMap<Player, Location> loc;
    public HashMap<Player, Location> lastloc;
    public HashMap<Player, Integer> legit;
    public HashMap<Player, Double> vl1;
    public HashMap<Player, Integer> vl2;
    public HashMap<Player, Integer> vl3;
    public HashMap<Player, Integer> failed;

    @EventHandler
    public void onHit(final PacketUseEntityEvent e) {
        if (!(e.getAttacker() instanceof Player)) {
            return;
        }
        final Player p = e.getAttacker();
        // A hit that comes before any recorded move has no rotation data to compare against and is
        // ignored.
        if (!this.deltapitch.containsKey(p)) {
            return;
        }
        if (!this.lastloc.containsKey(p)) {
            return;
        }
        // Angle in radians between where the player looks now and the direction stored with the
        // last move's starting point.
        final double atkyaw = p.getLocation().getDirection().angle(this.lastloc.get(p).getDirection());
        // Both directions are unit vectors, so their sum points halfway between them and this
        // angle is half of atkyaw; a 0.06 atkyaw gives 0.03 here, which falls inside the
        // suspicious band.
        final double full = p.getLocation().getDirection().add(this.lastloc.get(p).getDirection()).angle(this.lastloc.get(p).getDirection());
        this.failed.putIfAbsent(p, 0);
        this.legit.putIfAbsent(p, 0);
        if (atkyaw < 0.1 && atkyaw > 0.01) {
            if (full < 0.07 && full > 0.01) {
                this.failed.put(p, this.failed.get(p) + 1);
            }
            else {
                this.legit.put(p, this.legit.get(p) + 1);
            }
        }
        else {
            this.legit.put(p, this.legit.get(p) + 1);
        }
        // Counters restart once 100 hits are classified, so the ratio always reflects the current
        // window.
        if (this.legit.get(p) + this.failed.get(p) >= 100) {
            this.legit.put(p, 0);
            this.failed.put(p, 0);
        }
        this.vl3.putIfAbsent(p, 0);
        // The ratio is only judged after 70 hits in the window. With legit 20 and failed 50 it is
        // 0.4 and raises vl3. With failed at 0 the double division yields Infinity, so vl3 resets.
        if (this.legit.get(p) + this.failed.get(p) >= 70) {
            // ratio of unsuspicious to suspicious hits
            final double ratio = this.legit.get(p) / (double)this.failed.get(p);
            if (ratio <= 0.4) {
                this.vl3.put(p, this.vl3.get(p) + 1);
            }
            else {
                this.vl3.put(p, 0);
            }
            // Flagging needs 35 consecutive judged hits with a low ratio, because any higher ratio
            // zeroes vl3.
            if (this.vl3.get(p) >= 35) {
                this.flagCheck(p);
            }
        }
        this.vl1.putIfAbsent(p, 0.0);
        // The pitch change comes from the most recent move, not from the hit itself. Each hit
        // after a change above 20 degrees adds 1; other hits decay the score by 0.5 but never
        // below zero.
        if (this.deltapitch.get(p) > 20.0) {
            this.vl1.put(p, this.vl1.get(p) + 1.0);
        }
        else if (this.vl1.get(p) >= 0.5) {
            this.vl1.put(p, this.vl1.get(p) - 0.5);
        }
        // After a flag the score drops by 1, so a run of large-pitch hits keeps flagging on every
        // further such hit.
        if (this.vl1.get(p) >= 10.0) {
            this.flagCheck(p);
            this.vl1.put(p, this.vl1.get(p) - 1.0);
        }
    }

    /**
     * Filled by the static initializer, so the strings exist before any instance handles events.
     */
    private static String messages[];

    /**
     * Records a violation weighted by the config value under messages[1], then sends a staff alert
     * at most once per 100 ms per player. The stored time starts at 0, so the first flag always
     * alerts.
     */
    public void flagCheck(final Player p) {
        final Violations v = new Violations(this.plugin);
        v.addVL(p, messages[0], this.plugin.getConfig().getInt(messages[1]));
        this.lastflag.putIfAbsent(p, 0L);
        // Math.abs keeps the throttle working even if the clock moves backwards.
        if (Math.abs(System.currentTimeMillis() - this.lastflag.get(p)) >= 100L) {
            this.lastflag.put(p, System.currentTimeMillis());
            Alert.alertStaff(p, messages[2], messages[3], false);
        }
    }

    public HashMap<Player, Long> lastflag = new HashMap<Player, Long>();

    private static String decodeXor(String input, final String key) {
        input = new String(Base64.getDecoder().decode(input.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
        final StringBuilder output = new StringBuilder();
        int b = 0;
        char[] array;
        final int length = (array = input.toCharArray()).length;
        int i = 0;
        while (i < length) {
            final char c = array[i];
            output.append((char) (c ^ key.toCharArray()[b % key.length()]))
            ;
            ++b;
            ++i;
        }
        return String.valueOf(output);
    }

    private static String decryptDes(final String in, final String key) {
        try {
            final SecretKeySpec desKey = new SecretKeySpec(Arrays.copyOf(MessageDigest.getInstance("").digest(key.getBytes(StandardCharsets.UTF_8)), 8), "DES");
            final Cipher cipher = Cipher.getInstance("DES");
            cipher.init(Cipher.DECRYPT_MODE, desKey);
            return new String(cipher.doFinal(Base64.getDecoder().decode(in.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static String decryptAes(final String in, final String key) {
        try {
            final SecretKeySpec aesKey = new SecretKeySpec(MessageDigest.getInstance("").digest(key.getBytes(StandardCharsets.UTF_8)), "");
            final Cipher cipher = Cipher.getInstance("");
            cipher.init(Cipher.DECRYPT_MODE, aesKey);
            return new String(cipher.doFinal(Base64.getDecoder().decode(in.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    static {
        initMessages();
    }

    // decodes the check's stored message strings
    private static void initMessages() {
        (messages = new String[4])[0] = "KillAura";
        KillAuraG.messages[1] = "killaura.type-G.weight";
        KillAuraG.messages[2] = "KillAura";
        KillAuraG.messages[3] = "G";
    }

    /**
     * Clears every per-player map so the plugin does not keep logged-out Player objects or carry
     * their scores into a later session.
     */
    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        yaw.remove(player);
        pitch.remove(player);
        deltayaw.remove(player);
        deltapitch.remove(player);
        loc.remove(player);
        lastloc.remove(player);
        legit.remove(player);
        vl1.remove(player);
        vl2.remove(player);
        vl3.remove(player);
        failed.remove(player);
        lastflag.remove(player);
    }
}
