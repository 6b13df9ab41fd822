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

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.potion.PotionEffectType;

public class CriticalsA implements Listener
{
    /**
     * Per player, the index of the next slot in that player's buffer to write; it wraps back to
     * the start after each analysis.
     */
    public HashMap<Player, Integer> counter = new HashMap<Player, Integer>();
    Main plugin;
    /**
     * Scratch reference to whichever player's buffer is being handled, sized intConstants[1] (ten
     * slots); onHit and analyze overwrite it from redirect on every call, so it carries no state
     * of its own between events.
     */
    public double[] falls = new double[intConstants[1]];
    /**
     * Per player, a ring of ten rounded fall distances, created on the player's first qualifying
     * hit and removed when the player quits.
     */
    public HashMap<Player, double [ ]> redirect = new HashMap<Player, double [ ]>();
    /**
     * Tally of how often each distance occurs in the buffer under analysis; cleared at the start
     * of every analysis.
     */
    public HashMap<Double, Integer> pattern = new HashMap<Double, Integer>();

    private static int[] intConstants;
    private static String[] stringConstants;
    /**
     * Must run before initStringConstants, which sizes its array from intConstants[6]; the static
     * block keeps that order.
     */
    private static void initIntConstants() {
        intConstants = new int[7];
        intConstants[0] = 8;
        intConstants[1] = 10;
        intConstants[2] = (((120 + 133 - 248 + 143) ^ ((45 + 59 - 11 + 45) ^ ((22 ^ 53) ^ ((72 ^ 117) ^ 0)))) & (((22 ^ 53) ^ ((72 ^ 117) ^ 0)) ^ (-1)));
        intConstants[3] = 1;
        intConstants[4] = 2;
        intConstants[5] = 3;
        intConstants[6] = 4;
    }
    static {
        initIntConstants();
        initStringConstants();
    }

    private final int THRESHOLD = intConstants[0];


    /**
     * (n ^ 0) | (n & 0) reduces to n, so this is n == 0, and isPositive below is n > 0.
     */
    private static boolean isZero(int n) {
        return ((n ^ 0) | (n & 0)) == 0;
    }
    private static boolean isNonZero(int n) {
        return !isZero(n);
    }
    private static boolean isPositive(int n) {
        return ((n ^ 0) | (n & 0)) > 0;
    }
    private static boolean isGreaterOrEqual(int n1, int n2) {
        return !isLessThan(n1, n2);
    }
    private static boolean isLessThan(int n1, int n2) {
        return n1 < n2;
    }
    private static boolean isNotSame(Object first, Object second) {
        return first != second;
    }
    private static int compareFloat(float lhd, float rhd) {
        return (lhd > rhd) ? 1 : ((lhd == rhd) ? 0 : -1);
    }
    /**
     * NaN yields -1 because both > and == are false, so a NaN distance is never treated as greater
     * than 1.0.
     */
    private static int compareDouble(double lhd, double rhd) {
        return (lhd > rhd) ? 1 : ((lhd == rhd) ? 0 : -1);
    }

    public CriticalsA(Main main)
    {
        plugin = main;
    }

    public void analyze(Player p)
    {
        // Reached from onHit only after the last slot has been written, so every slot holds a
        // recorded distance.
        falls = redirect.get(p);
        pattern.clear();
        for (int i = intConstants[2]; !isGreaterOrEqual(i,falls.length); i++)
        {
            // Each distinct distance maps to its occurrence count, e.g. nine hits at 0.42 and one
            // at 0.5 give 0.42 nine more than the start value and 0.5 one more.
            pattern.putIfAbsent(falls[i], intConstants[2]);
            pattern.put(falls[i], (pattern.get(falls[i])) + intConstants[3]);
        }
        // count the recorded fall distances that repeat across the whole buffer
        int hits = intConstants[2];
        for (int i = intConstants[2]; !isGreaterOrEqual(i,falls.length); i++)
        {
            int erg = pattern.get(falls[i]);
            // A count reaches falls.length only when one value fills all ten slots, so hits grows
            // by ten for a uniform buffer and stays at its start value for any mix of distances.
            if (isGreaterOrEqual(erg,falls.length))
            {
                hits++;
            }
        }
        if (isGreaterOrEqual(hits,intConstants[0]))
        {
            Alert.alertStaff(p, stringConstants[0], stringConstants[1], (intConstants[2] != 0));
            // The violation weight comes from the config key held in stringConstants[3].
            Violations violations = new Violations(plugin);
            violations.addVL(p, stringConstants[2], plugin.getConfig().getInt(stringConstants[3]));
        }

    }

    @EventHandler
    public void onHit(EntityDamageByEntityEvent event)
    {
        // Only hits dealt by a player go on; the cast below depends on this check.
        if (isZero(((event.getDamager() instanceof Player) ? intConstants[3] : intConstants[2]))) return;
        Player player = (Player)event.getDamager();
        double distancei = player.getFallDistance();
        // Only hits that meet the critical-hit conditions and are dealt while not flying are
        // recorded.
        if (isNonZero(((isCriticalHit(player)) ? intConstants[3] : intConstants[2])) && !isNonZero(((player.isFlying()) ? intConstants[3] : intConstants[2])))
        {
            // Creative, spectator and mounted players are skipped entirely.
            if ((isNotSame(player.getGameMode(), GameMode.CREATIVE)) && (isNotSame(player.getGameMode(), GameMode.SPECTATOR)) && (!isNonZero(((player.isInsideVehicle()) ? intConstants[3] : intConstants[2]))))
            {
                counter.putIfAbsent(player, intConstants[2]);
                redirect.putIfAbsent(player, new double[intConstants[1]]);
                falls = redirect.get(player);
                // Rounds to three decimals and then caps at one block, e.g. 0.41999 becomes 0.42,
                // while 1.5 and 2.0 both become 1.0 and so count as the same value.
                distancei = ((double)Math.round(distancei * 1000d) / 1000d);
                if (isPositive(compareDouble(distancei, 1.0)))
                {
                    distancei = 1.0;
                }
                falls[counter.get(player)] = distancei;
                // After the last slot (index 9) is written, the buffer is analyzed and the index
                // is set to -1, so the increment below brings it back to 0; old values are
                // overwritten slot by slot rather than cleared.
                if (isGreaterOrEqual(counter.get(player),falls.length - intConstants[3]))
                {
                    analyze(player);
                    counter.put(player, -intConstants[3]);
                }
                counter.put(player, counter.get(player) + intConstants[3]);
                // Puts back the same array that is already stored under this player.
                redirect.put(player, falls);
            }
        }
    }

    public boolean isCriticalHit(Player p)
    {
        // Requires a positive fall distance, not being on the ground, not riding and not being
        // blinded.
        if (isPositive(compareFloat(p.getFallDistance(), 0.0F)) && isZero(((p.isOnGround()) ? intConstants[3] : intConstants[2])) && isZero(((p.isInsideVehicle()) ? intConstants[3] : intConstants[2])) && isZero(((p.hasPotionEffect(PotionEffectType.BLINDNESS)) ? intConstants[3] : intConstants[2])))
        {
            // A player whose location block is a ladder or vine is not counted as landing a
            // critical hit.
            if((isNotSame(p.getLocation().getBlock().getType(), Material.LADDER)) && isNotSame(p.getLocation().getBlock().getType(), Material.VINE))  return (intConstants[3] != 0);
        }
        return (intConstants[2] != 0);
    }

    private static void initStringConstants() {
        stringConstants = new String[intConstants[6]];
        stringConstants[0] = "Criticals";
        stringConstants[1] = "A";
        stringConstants[2] = "Criticals";
        stringConstants[3] = "criticals.type-A.weight";
    }

    private static String xorDecode(String message, String key)
    {
        message = new String(Base64.getDecoder().decode(message.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
        StringBuilder res = new StringBuilder();
        char[] keyc = key.toCharArray();
        int j = intConstants[2];
        for(char c : message.toCharArray()) {
            res.append((char) (c ^ keyc[j % keyc.length]));
            ++j;
        }
        return String.valueOf(res);
    }
    private static String decryptDes(String message, String key)
    {
        try
        {
            SecretKeySpec keySpec = new SecretKeySpec(Arrays.copyOf(MessageDigest.getInstance("").digest(key.getBytes(StandardCharsets.UTF_8)), intConstants[0]), "DES");
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(intConstants[4], keySpec);
            return new String(cipher.doFinal(Base64.getDecoder().decode(message.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }
    private static String decryptWithKey(String message, String key)
    {
        try
        {
            SecretKeySpec aesKey = new SecretKeySpec(MessageDigest.getInstance("").digest(key.getBytes(StandardCharsets.UTF_8)), "");
            Cipher cipher = Cipher.getInstance("");
            cipher.init(intConstants[4], aesKey);
            return new String(cipher.doFinal(Base64.getDecoder().decode(message.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        }

        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Removing both entries means a rejoining player starts with a new buffer and index 0, and
        // departed players are not kept as map keys.
        Player player = event.getPlayer();
        counter.remove(player);
        redirect.remove(player);
    }
}
