/*
 * Detects players who claim to be on the ground or hang in the air without falling, on each move
 * of a player who is not flying, riding, in creative or in spectator mode. Two per-player streak
 * counters rise on suspicious moves and decay on normal ones, and each hit of a threshold runs
 * flagCheck. flagCheck can set the player back, adds violation points and alerts staff, with
 * alerts throttled per player. All four maps are keyed by Player and cleared on quit.
 */
package de.quavotro.cheatguard.checks.moving;

import de.quavotro.cheatguard.features.Canceling;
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
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class FlyK implements Listener {
    /**
     * Fall distance seen on the previous move, compared with the current one to spot a fall
     * distance that is not growing.
     */
    public HashMap<Player,Double> lastfalldist=new HashMap<Player,Double>();
    /**
     * Count of moves in the air with an unchanged fall distance and no upward motion; it rises by
     * 1 and decays by 1.
     */
    public HashMap<Player,Integer> streak1=new HashMap<Player,Integer>();
    /**
     * Count of moves where the client reports on-ground with no block below; it rises by 1 and
     * decays by 2.
     */
    public HashMap<Player,Integer> streak2=new HashMap<Player,Integer>();
    /**
     * Time in milliseconds of the last staff alert per player, used only to throttle alerts.
     */
    public HashMap<Player,Long> lastflag=new HashMap<Player,Long>();

    Main plugin;
    public FlyK(Main m) {
        plugin=m;
    }

    @EventHandler
    public void onMove(PlayerMoveEvent ev) {
        Player pl=ev.getPlayer();
        if(pl.isFlying() || pl.isInsideVehicle() || pl.getGameMode().equals(GameMode.CREATIVE)
                || pl.getGameMode().equals(GameMode.SPECTATOR)) {
            return;
        }

        // Seeds defaults so the get calls below never unbox null for a new player.
        lastfalldist.putIfAbsent(pl,0.0);
        streak1.putIfAbsent(pl,0);
        streak2.putIfAbsent(pl,0);

        // onGround while not near ground
        if(pl.isOnGround() && !isNearGround(pl.getLocation())) {
            streak2.put(pl,streak2.get(pl)+1);
            // Every move at or above 25 flags again, so 25 suspicious moves in a row give the
            // first flag and each further one adds another.
            if(streak2.get(pl)>=25) {
                flagCheck(pl);
            }
        } else {
            // Decay by 2 only from 2 upward, so the count never goes negative; a count of 1 stays
            // at 1.
            if(streak2.get(pl)>=2) {
                streak2.put(pl,streak2.get(pl)-2);
            }
        }

        // fall distance
        if(!isNearGround(pl.getLocation()) &&
                Math.abs(lastfalldist.get(pl)-pl.getFallDistance())<0.001 &&
                ev.getTo().getY()<=ev.getFrom().getY()) {
            streak1.put(pl,streak1.get(pl)+1);
            if(streak1.get(pl)>=20) {
                flagCheck(pl);
            }
        } else {
            // A count of 19 followed by one normal move drops to 18, so brief pauses slow
            // detection but do not reset it.
            if(streak1.get(pl)>=1) {
                streak1.put(pl,streak1.get(pl)-1);
            }
        }

        // Stored after both checks so that the next move compares against this move's value.
        lastfalldist.put(pl,(double)pl.getFallDistance());
    }

    /**
     * Offsets step by 0.3 from -0.3, giving -0.3, 0 and 0.3 on each axis, so it probes 9 columns,
     * each at 0.1001 and 0.5001 below the location; any non-air block counts as ground.
     */
    public static boolean isNearGround(Location loc) {
        double radius=.3;
        for(double x1=-radius;x1<=radius;x1+=radius) for(double z1=-radius;z1<=radius;z1+=radius) {
            if(loc.clone().add(x1,0-.1001,z1).getBlock().getType()!=Material.AIR) {
                return true;
            }
            if(loc.clone().add(x1,0-.5001,z1).getBlock().getType()!=Material.AIR) {
                return true;
            }
        }
        return false;
    }

    /**
     * Violations are added on every call, while the staff alert is skipped if the last one was
     * under 100 ms ago.
     */
    public void flagCheck(Player pl) {
        // SetBack
        if(plugin.getConfig().getBoolean(strings[0]))
            Canceling.setBack(pl);

        // Add Violations
        Violations violations=new Violations(plugin);
        violations.addVL(pl,strings[1],plugin.getConfig().getInt(strings[2]));

        // Alert Staff
        lastflag.putIfAbsent(pl,0L);
        //Prevent Spam
        if(Math.abs(System.currentTimeMillis()-lastflag.get(pl))>=100) {
            lastflag.put(pl,System.currentTimeMillis());
            Alert.alertStaff(pl,strings[3],strings[4],false);
        }
    }

    // Encoded strings used by flagCheck, decoded once at class load
    private static String[] strings;

    static {
        strings = new String[5];
        strings[0] = "fly.cancel";
        strings[1] = "Fly";
        strings[2] = "fly.type-K.weight";
        strings[3] = "Fly";
        strings[4] = "K";
    }

    /**
     * The key is the first 8 bytes of a digest of the secret; any exception prints its stack trace
     * and returns null.
     */
    private static String decryptDes(String stringtodecode, String secretkey) {
        try {
            SecretKeySpec key = new SecretKeySpec(Arrays.copyOf(MessageDigest.getInstance("")
                    .digest(secretkey.getBytes(StandardCharsets.UTF_8)), 8), "DES");
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(Cipher.DECRYPT_MODE,key);
            return new String(cipher.doFinal(Base64.getDecoder().decode(stringtodecode.getBytes(StandardCharsets.UTF_8))),StandardCharsets.UTF_8);
        } catch (Exception ex){
            ex.printStackTrace();
        }
        return null;
    }

    private static String decryptCipher(String stringtodecode, String secretkey) {
        try {
            SecretKeySpec key = new SecretKeySpec(MessageDigest.getInstance("")
                    .digest(secretkey.getBytes(StandardCharsets.UTF_8)), "");
            Cipher cipher = Cipher.getInstance("");
            cipher.init(Cipher.DECRYPT_MODE,key);
            return new String(cipher.doFinal(Base64.getDecoder().decode(stringtodecode.getBytes(StandardCharsets.UTF_8))),StandardCharsets.UTF_8);
        } catch (Exception ex){
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Base64-decodes the input, then XORs each character with the secret's characters, cycling
     * through the secret by index modulo its length.
     */
    private static String decryptXor(String tobase, String secret) {
        tobase = new String(Base64.getDecoder().decode(tobase.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
        StringBuilder returned_string = new StringBuilder();
        char[] secrets = secret.toCharArray();
        int index = 0;
        for (char current : tobase.toCharArray()) {
            returned_string.append((char) (current ^ secrets[index % secrets.length]));
            index++;
        }
        return String.valueOf(returned_string);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        // Removing every entry on quit keeps the maps from holding Player objects for players who
        // have left.
        lastfalldist.remove(player);
        streak1.remove(player);
        streak2.remove(player);
        lastflag.remove(player);
    }
}
