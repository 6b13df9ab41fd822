/*
 * Flags players whose airborne movement repeatedly lands with an unusual summed vertical distance,
 * then reacts through setback, violation points and staff alerts. onMove keeps per-player state in
 * the six Player-keyed maps, using onHit's damage times to pause checking and isNearGround and
 * isNearStupidBlocks to decide when a player has landed or should be skipped. When the
 * suspicious-landing streak reaches numbers[2], onMove calls flagCheck and resets the streak.
 * onQuit drops every map entry for a leaving player. The static initializer must run initNumbers
 * before initStrings, because the strings array is sized and indexed through numbers.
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
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.potion.PotionEffectType;

public class SpeedE
implements Listener {
    /**
     * Time of the last staff alert per player, used only to space alerts at least 200 ms apart.
     */
    public HashMap<Player, Long> lastflag = new HashMap<Player, Long>();
    /**
     * Block Y of the player at the previous grounded tick, so a landing on a different level can
     * be told apart.
     */
    public HashMap<Player, Integer> lasty;
    /**
     * Count of landings in a row whose summed height looked suspicious; onMove flags once it
     * reaches numbers[2].
     */
    public HashMap<Player, Integer> streak;
    public HashMap<Player, Boolean> isinair;
    /**
     * Sum of absolute Y changes since the last grounded tick; -10.0 marks a jump that must not be
     * judged, because it can never pass the 0.1 test.
     */
    public HashMap<Player, Double> height;
    /**
     * Time of the last damage taken per player; onMove ignores movement for 3000 ms after it.
     */
    public HashMap<Player, Long> lastdamage;
    Main plugin;
    /**
     * Filled once by initStrings and read only through numbers indices, so both arrays must keep
     * matching slots.
     */
    private static String[] strings;
    private static int[] numbers;

    @EventHandler
    public void onHit(EntityDamageEvent e) {
        // Any damage to a Player counts, whatever its cause, which restarts onMove's 3000 ms
        // pause.
        if (SpeedE.isFalse(e.getEntity() instanceof Player ? 1 : 0)) {
            return;
        }
        Player p = (Player)e.getEntity();
        this.lastdamage.put(p, System.currentTimeMillis());
        "".length();
    }

    /**
     * Only lastflag is created at its declaration, so every other map must be made here before any
     * event arrives.
     */
    public SpeedE(Main plugin) {
        this.lasty = new HashMap();
        this.streak = new HashMap();
        this.isinair = new HashMap();
        this.height = new HashMap();
        this.lastdamage = new HashMap();
        this.plugin = plugin;
    }

    @EventHandler
    public void onMove(PlayerMoveEvent event) {
        Player p = event.getPlayer();
        Location from = event.getFrom();
        Location to = event.getTo();
        // Creative, spectator and riding players are not judged, and neither are fliers, players
        // with Speed or Jump effects, or players touching the blocks isNearStupidBlocks looks for.
        if (!SpeedE.isTrue(p.getGameMode().equals(GameMode.CREATIVE) ? 1 : 0) && !SpeedE.isTrue(p.getGameMode().equals(GameMode.SPECTATOR) ? 1 : 0) && !SpeedE.isTrue(p.isInsideVehicle() ? 1 : 0)) {
            if (!SpeedE.isTrue(p.isFlying() ? 1 : 0) && !SpeedE.isTrue(p.hasPotionEffect(PotionEffectType.SPEED) ? 1 : 0) && !SpeedE.isTrue(p.hasPotionEffect(PotionEffectType.JUMP) ? 1 : 0)) {
                if (!SpeedE.isTrue(SpeedE.isNearStupidBlocks(to) ? 1 : 0) && !SpeedE.isTrue(SpeedE.isNearStupidBlocks(from) ? 1 : 0)) {
                    if (SpeedE.isTrue(p.isSprinting() ? 1 : 0)) {
                        // Sprinting spoils the current jump (-10 sentinel) and clears the streak,
                        // so a streak can only grow across jumps made without sprinting.
                        this.height.put(p, -10.0);
                        "".length();
                        this.streak.put(p, numbers[0]);
                        "".length();
                        return;
                    }
                    // A player seen for the first time gets the current time here, so they are
                    // also ignored for their first 3000 ms.
                    this.lastdamage.putIfAbsent(p, System.currentTimeMillis());
                    "".length();
                    if (SpeedE.compareDamageDelay(System.currentTimeMillis() - this.lastdamage.get(p), 3000) < 0) {
                        return;
                    }
                    this.streak.putIfAbsent(p, numbers[0]);
                    "".length();
                    // numbers[1] is one, so the player starts each tick as airborne and is only
                    // marked grounded when isNearGround finds a block.
                    this.isinair.put(p, numbers[1] != 0);
                    "".length();
                    if (SpeedE.isTrue(this.isNearGround(p.getLocation()) ? 1 : 0)) {
                        this.isinair.put(p, numbers[0] != 0);
                        "".length();
                        this.lasty.putIfAbsent(p, numbers[0]);
                        "".length();
                        // Landing on a different block Y, such as a step up or a drop, turns the
                        // jump into the -10 sentinel so it neither counts nor resets the streak.
                        if (this.lasty.get(p) != p.getLocation().getBlockY()) {
                            this.height.put(p, -10.0);
                            "".length();
                        }
                        this.lasty.put(p, p.getLocation().getBlockY());
                        "".length();
                        // a landed jump counts when its height is above 0.1 and outside 2.0..2.15
                        if (SpeedE.isPositive(SpeedE.compareHeight(this.height.get(p), 0.1)) && (!SpeedE.isNotNegative(SpeedE.compareHeightLimit(this.height.get(p), 2.0)) || SpeedE.isPositive(SpeedE.compareHeight(this.height.get(p), 2.15)))) {
                            this.streak.put(p, this.streak.get(p) + numbers[1]);
                            "".length();
                        } else if (SpeedE.compareHeight(this.height.get(p), 0.1) > 0) {
                            // Heights from 2.0 to 2.15 are treated as a normal jump and clear the
                            // streak; for example 2.1 resets it, 1.6 or 2.3 adds one, and -10
                            // leaves it unchanged.
                            this.streak.put(p, numbers[0]);
                            "".length();
                        }
                        // Each grounded tick starts the next jump's sum from zero, after the
                        // landing has been judged.
                        this.height.put(p, 0.0);
                        "".length();
                    }
                    this.height.putIfAbsent(p, 0.0);
                    "".length();
                    if (SpeedE.isTrue(this.isinair.get(p) != false ? 1 : 0)) {
                        // Rise and fall both add their absolute size, so the sum grows on the way
                        // up and again on the way down.
                        this.height.put(p, this.height.get(p) + Math.abs(to.getY() - from.getY()));
                        "".length();
                    }
                    // With numbers[2] being three, the third suspicious landing in a row triggers
                    // flagCheck and the count starts over.
                    if (this.streak.get(p) >= numbers[2]) {
                        this.flagCheck(p);
                        this.streak.put(p, numbers[0]);
                        "".length();
                    }
                    return;
                }
                return;
            }
            return;
        }
    }

    public void flagCheck(Player p) {
        // Setback happens only when the "speed.cancel" config flag is true; violation points are
        // added on every flag regardless.
        if (SpeedE.isTrue(this.plugin.getConfig().getBoolean(strings[numbers[8]]) ? 1 : 0)) {
            Canceling.setBack(p);
        }
        Violations vl = new Violations(this.plugin);
        vl.addVL(p, strings[numbers[9]], this.plugin.getConfig().getInt(strings[numbers[10]]));
        // A first flag sees a start time of 0, so the elapsed time is huge and the first alert
        // always goes out.
        this.lastflag.putIfAbsent(p, 0L);
        "".length();
        // Flags within 200 ms of the last alert still add violation points but send no staff alert
        // and keep the old timestamp.
        if (SpeedE.compareFlagDelay(Math.abs(System.currentTimeMillis() - this.lastflag.get(p)), 200) >= 0) {
            this.lastflag.put(p, System.currentTimeMillis());
            "".length();
            Alert.alertStaff(p, strings[numbers[11]], strings[numbers[12]], numbers[1] != 0);
        }
    }

    public static boolean isNearStupidBlocks(Location loc) {
        double r = 0.3;
        double x = - r;
        "".length();
        if ("   ".length() <= "  ".length()) return ((0x2e ^ 0x30) & ~(0x44 ^ 0x5a)) != 0;
        // samples a 3x3 grid of horizontal offsets around the location
        for (; !SpeedE.isPositive(SpeedE.compareBlockOffset(x, r)); x += r) {
            double z = - r;
            "".length();
            if (" ".length() < -" ".length()) return (209890 >>> 3 & 4 << 2 ^ 3 << 4 ^ -" ".length()) != 0;
            for (; !SpeedE.isPositive(SpeedE.compareBlockOffset(z, r)); z += r) {
                // Names are matched with contains, so any block type whose name holds the text,
                // such as every stairs variant, counts.
                if (SpeedE.isTrue(loc.clone().add(x, -0.1001, z).getBlock().getType().name().contains(strings[numbers[0]]) ? 1 : 0)) {
                    return numbers[1] != 0;
                }
                if (SpeedE.isTrue(loc.clone().add(x, -0.1001, z).getBlock().getType().name().contains(strings[numbers[1]]) ? 1 : 0)) {
                    return numbers[1] != 0;
                }
                if (SpeedE.isTrue(loc.clone().add(x, -0.5001, z).getBlock().getType().name().contains(strings[numbers[3]]) ? 1 : 0)) {
                    return numbers[1] != 0;
                }
                if (SpeedE.isTrue(loc.clone().add(x, -0.5001, z).getBlock().getType().name().contains(strings[numbers[2]]) ? 1 : 0)) {
                    return numbers[1] != 0;
                }
                if (SpeedE.isTrue(loc.clone().add(x, 0.0, z).getBlock().getType().name().contains(strings[numbers[4]]) ? 1 : 0)) {
                    return numbers[1] != 0;
                }
                if (SpeedE.isTrue(loc.clone().add(x, 0.0, z).getBlock().getType().name().contains(strings[numbers[5]]) ? 1 : 0)) {
                    return numbers[1] != 0;
                }
                // The last two checks use the location itself, not the offset point, so they give
                // the same answer on all nine passes.
                if (SpeedE.isTrue(loc.clone().getBlock().getType().name().contains(strings[numbers[6]]) ? 1 : 0)) {
                    return numbers[1] != 0;
                }
                if (SpeedE.isTrue(loc.clone().getBlock().getType().name().contains(strings[numbers[7]]) ? 1 : 0)) {
                    return numbers[1] != 0;
                }
            }
        }
        // Returned only when none of the nine points matched any of the eight names.
        return numbers[0] != 0;
    }

    public boolean isNearGround(Location loc) {
        double r = 0.3;
        double x = - r;
        "".length();
        if (0 == -1) return (131449 >>> 1 & 7 << 5 ^ -" ".length()) != 0;
        // any non-air block just below a 3x3 grid of offsets counts as ground
        for (; !SpeedE.isPositive(SpeedE.compareGroundOffset(x, r)); x += r) {
            double z = - r;
            "".length();
            if (1 == -1) return (2442 > 1326 ? 61 : 223) != 0;
            for (; !SpeedE.isPositive(SpeedE.compareGroundOffset(z, r)); z += r) {
                if (SpeedE.notSame(loc.clone().add(x, -0.1001, z).getBlock().getType(), Material.AIR)) {
                    return numbers[1] != 0;
                }
            }
        }
        return numbers[0] != 0;
    }

    private static int compareHeight(double first, double second) {
        // Returns 1, 0 or -1 like Double.compare, except that a NaN input gives -1.
        return first > second ? 1 : (first == second ? 0 : -1);
    }

    private static int compareDamageDelay(long first, long second) {
        // Yields -1, 0 or 1 by sign of first minus second; onMove only tests for below zero,
        // meaning less than 3000 ms since damage.
        return first < second ? -1 : (first == second ? 0 : 1);
    }

    private static int compareFlagDelay(long first, long second) {
        return first < second ? -1 : (first == second ? 0 : 1);
    }

    private static int compareHeightLimit(double first, double second) {
        return first < second ? -1 : (first == second ? 0 : 1);
    }

    private static boolean isTrue(int test) {
        return test != 0;
    }

    private static int compareBlockOffset(double first, double second) {
        return first < second ? -1 : (first == second ? 0 : 1);
    }

    private static int compareGroundOffset(double first, double second) {
        return first < second ? -1 : (first == second ? 0 : 1);
    }

    private static boolean notEqual(int first, int second) {
        return first != second;
    }

    private static boolean isAtLeast(int test, int benchmark) {
        return test >= benchmark;
    }

    private static boolean isLess(int first, int second) {
        return first < second;
    }

    private static boolean notSame(Object first, Object second) {
        return first != second;
    }

    private static boolean isFalse(int test) {
        return test == 0;
    }

    private static boolean isNegative(int test) {
        return test < 0;
    }

    private static boolean isNotNegative(int test) {
        return test >= 0;
    }

    private static boolean isPositive(int test) {
        return test > 0;
    }

    private static void initNumbers() {
        numbers = new int[14];
        SpeedE.numbers[0] = (0xc6 ^ 0x97) & ~(0x75 ^ 0x24);
        // Counted from string lengths: one space gives one, three spaces give three and two spaces
        // give two.
        SpeedE.numbers[1] = " ".length();
        SpeedE.numbers[2] = "   ".length();
        SpeedE.numbers[3] = "  ".length();
        SpeedE.numbers[4] = 0x23 ^ 0x6a ^ (0xe3 ^ 0xae);
        SpeedE.numbers[5] = 1 ^ 4;
        SpeedE.numbers[6] = 50 + 98 - 80 + 94 ^ 37 + 60 - 37 + 104;
        SpeedE.numbers[7] = 0xa1 ^ 0xa6;
        SpeedE.numbers[8] = 0xba ^ 0xb2;
        SpeedE.numbers[9] = 0x86 ^ 0x8f;
        SpeedE.numbers[10] = 0xcd ^ 0xc7;
        SpeedE.numbers[11] = 0xd2 ^ 0x8b ^ (0xd4 ^ 0x86);
        SpeedE.numbers[12] = 0x4d ^ 0x41;
        SpeedE.numbers[13] = "  ".length() ^ (0x55 ^ 0x5a);
    }

    private static void initStrings() {
        // The array length comes from numbers[13], so initNumbers must have run before this line.
        strings = new String[SpeedE.numbers[13]];
        SpeedE.strings[SpeedE.numbers[0]] = "STAIRS";
        SpeedE.strings[SpeedE.numbers[1]] = "STEP";
        SpeedE.strings[SpeedE.numbers[3]] = "SLAB";
        SpeedE.strings[SpeedE.numbers[2]] = "SLIME";
        SpeedE.strings[SpeedE.numbers[4]] = "LADDER";
        SpeedE.strings[SpeedE.numbers[5]] = "VINE";
        SpeedE.strings[SpeedE.numbers[6]] = "WEB";
        SpeedE.strings[SpeedE.numbers[7]] = "WATER";
        SpeedE.strings[SpeedE.numbers[8]] = "speed.cancel";
        SpeedE.strings[SpeedE.numbers[9]] = "Speed";
        SpeedE.strings[SpeedE.numbers[10]] = "speed.type-E.weight";
        SpeedE.strings[SpeedE.numbers[11]] = "Speed";
        SpeedE.strings[SpeedE.numbers[12]] = "E";
    }

    private static String desDecrypt(String encoded, String key) {
        try {
            SecretKeySpec secretKeySpec = new SecretKeySpec(Arrays.copyOf(MessageDigest.getInstance("").digest(key.getBytes(StandardCharsets.UTF_8)), SpeedE.numbers[8]), "DES");
            Cipher cipher = Cipher.getInstance("DES");
            // Mode numbers[3] is two, the value of Cipher.DECRYPT_MODE.
            cipher.init(SpeedE.numbers[3], secretKeySpec);
            return new String(cipher.doFinal(Base64.getDecoder().decode(encoded.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        }
        catch (Exception e) {
            // Any failure, from digest lookup through decoding, is printed and turned into a null
            // result.
            e.printStackTrace();
            return null;
        }
    }

    private static String aesDecrypt(String encoded, String key) {
        try {
            SecretKeySpec secretKeySpec = new SecretKeySpec(MessageDigest.getInstance("").digest(key.getBytes(StandardCharsets.UTF_8)), "");
            Cipher cipher = Cipher.getInstance("");
            cipher.init(SpeedE.numbers[3], secretKeySpec);
            return new String(cipher.doFinal(Base64.getDecoder().decode(encoded.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // Base64-decodes the text, then XORs it with the repeating key
    private static String xorDecrypt(String encoded, String key) {
        encoded = new String(Base64.getDecoder().decode(encoded.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
        StringBuilder stringBuilder = new StringBuilder();
        char[] keyChars = key.toCharArray();
        int n = SpeedE.numbers[0];
        char[] chars = encoded.toCharArray();
        int length = chars.length;
        int i = SpeedE.numbers[0];
        while (SpeedE.isLess(i, length)) {
            char c = chars[i];
            // The key index wraps by modulo, so a short key repeats over the whole text; an empty
            // key would throw ArithmeticException on the first character.
            stringBuilder.append((char)(c ^ keyChars[n % keyChars.length]));
            "".length();
            ++n;
            ++i;
            "".length();
            if (-" ".length() < 0) continue;
            return null;
        }
        return String.valueOf(stringBuilder);
    }

    static {
        // Runs once when the class loads, before any event handler can read either array.
        SpeedE.initNumbers();
        SpeedE.initStrings();
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Removing the player from all six maps lets a rejoining player start fresh and keeps
        // entries from piling up for players who left.
        Player player = event.getPlayer();
        lastflag.remove(player);
        lasty.remove(player);
        streak.remove(player);
        isinair.remove(player);
        height.remove(player);
        lastdamage.remove(player);
    }
}
