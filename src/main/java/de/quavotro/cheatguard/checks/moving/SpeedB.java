/*
 * Detects players who cover too much horizontal ground in a single jump. Move events pair a jump
 * start (upward motion) with the next landing (fall distance of at least half a block) and compare
 * the two locations. A jump that ends at the same block height 4.0 or more blocks away counts as
 * failed, and other evaluated moves count as legit. When failures are frequent enough against
 * legit moves, flagCheck sets the player back if configured, adds violation points and alerts
 * staff. Recent damage, ice below the player or a non-air block two above pause evaluation, and
 * onQuit drops all per-player state.
 */
package de.quavotro.cheatguard.checks.moving;

import de.quavotro.cheatguard.features.Canceling;
import de.quavotro.cheatguard.main.Alert;
import de.quavotro.cheatguard.main.Main;
import de.quavotro.cheatguard.main.Violations;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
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

public class SpeedB implements Listener {
    /**
     * Time of the last flag per player, read against 2000 ms in onMove and 100 ms in flagCheck; it
     * defaults to 0, so a player's first flag is never held back.
     */
    public HashMap<Player, Long> lastflag;
    /**
     * 1 while waiting for a jump start, 0 while waiting for the landing that follows it; a new
     * player starts at 1.
     */
    public HashMap<Player, Integer> indicator;
    /**
     * Count of evaluated moves that were not too-long jumps; reset together with failed once it
     * reaches 100.
     */
    public HashMap<Player, Integer> legit;
    Main plugin;
    /**
     * Where the current jump started; compared with land once both exist.
     */
    public HashMap<Player, Location> jump;
    public HashMap<Player, Long> lastdamage;
    /**
     * Time of the last ice or blocked-headroom contact; jumps are not evaluated until 2000 ms
     * after it.
     */
    public HashMap<Player, Long> bypass;
    public HashMap<Player, Integer> failed;
    public HashMap<Player, Location> land;
    /**
     * Filled in the static block as {0, -1, 2, 1, 3, 100, 4, 5} and used as indices, offsets and
     * limits.
     */
    private static int[] intConstants;
    private static String[] stringConstants;
    /**
     * Largest legit-to-failed ratio that still flags.
     */
    private final double THRESHOLD;
    
    /**
     * Setback happens before the violation is added, and only when the config key at index 0 is
     * true; the weight comes from the key at index 2.
     */
    public void flagCheck(final Player player) {
        if (isNonZero(this.plugin.getConfig().getBoolean(SpeedB.stringConstants[SpeedB.intConstants[0]]) ? 1 : 0)) {
            Canceling.setBack(player);
        }
        final Violations violations = new Violations(this.plugin);
        violations.addVL(player, SpeedB.stringConstants[SpeedB.intConstants[3]], this.plugin.getConfig().getInt(SpeedB.stringConstants[SpeedB.intConstants[2]]));
        this.lastflag.putIfAbsent(player, 0L);
        new String();
        // Alerts are throttled to one per 100 ms per player; onMove calls this only after 2000 ms
        // without a flag, so the gate passes in that path.
        if (isNonNegative(compareLongs(Math.abs(System.currentTimeMillis() - this.lastflag.get(player)), 100L))) {
            this.lastflag.put(player, System.currentTimeMillis());
            new String();
            // The last argument is intConstants[0] != 0, which is false.
            Alert.alertStaff(player, SpeedB.stringConstants[SpeedB.intConstants[4]], SpeedB.stringConstants[SpeedB.intConstants[6]], SpeedB.intConstants[0] != 0);
        }
    }
    
    private static int compareFloats(final float n, final float n2) {
        return (n > n2) ? 1 : ((n == n2) ? 0 : -1);
    }
    
    private static boolean isLessThan(final int n, final int n2) {
        return n < n2;
    }
    
    private static boolean isZero(final int n) {
        return n == 0;
    }
    
    private static boolean isEqual(final int n, final int n2) {
        return n == n2;
    }
    
    @EventHandler
    public void onHit(final EntityDamageEvent entityDamageEvent) {
        // Non-player entities are ignored; any damage to a player, whatever its cause, pauses
        // onMove evaluation for 1500 ms.
        if (isZero(entityDamageEvent.getEntity() instanceof Player ? 1 : 0)) {
            return;
        }
        final Player player = (Player)entityDamageEvent.getEntity();
        this.lastdamage.put(player, System.currentTimeMillis());
        new String();
    }
    
    /**
     * The array has 8 slots; index 1 holds -1 for the block below and index 2 holds 2 for the
     * block two above.
     */
    private static void initIntConstants() {
        (SpeedB.intConstants = new int[7 + 0 + 0 - 0 + 1])[0] = 0;
        SpeedB.intConstants[1] = -" ".length();
        SpeedB.intConstants[2] = " ".length() * 2;
        SpeedB.intConstants[3] = " ".length();
        SpeedB.intConstants[4] = " ".length() + 2;
        SpeedB.intConstants[5] = 100;
        SpeedB.intConstants[6] = 4;
        SpeedB.intConstants[7] = 5;
    }
    
    /**
     * Returns -1, 0 or 1 like Long.compare; compareLongValues below is identical.
     */
    private static int compareLongs(final long n, final long n2) {
        return (n <= n2) ? ((n < n2) ? -1 : 0) : 1;
    }
    
    private static boolean isNonZero(final int n) {
        return n != 0;
    }
    
    private static int compareLongValues(final long n, final long n2) {
        return (n <= n2) ? ((n < n2) ? -1 : 0) : 1;
    }
    
    private static boolean isSameObject(final Object o, final Object o2) {
        return o == o2;
    }
    
    /**
     * Must run after initIntConstants, since both the array size and the slots come from
     * intConstants; slots 0 to 4 of 5 are filled.
     */
    private static void initStringConstants() {
        SpeedB.stringConstants = new String[SpeedB.intConstants[7]];
        SpeedB.stringConstants[SpeedB.intConstants[0]] = "speed.cancel";
        SpeedB.stringConstants[SpeedB.intConstants[3]] = "Speed";
        SpeedB.stringConstants[SpeedB.intConstants[2]] = "speed.type-B.weight";
        SpeedB.stringConstants[SpeedB.intConstants[4]] = "Speed";
        SpeedB.stringConstants[SpeedB.intConstants[6]] = "B";
    }
    
    /**
     * Base64-decodes the input, then XORs each character with the key character at the same
     * position modulo the key length.
     */
    private static String decodeXor(String input, final String key) {
        input = new String(Base64.getDecoder().decode(input.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
        final StringBuilder sb = new StringBuilder();
        final char[] charArray = key.toCharArray();
        int n = SpeedB.intConstants[0];
        final char[] charArray2 = input.toCharArray();
        for (int length = charArray2.length, i = SpeedB.intConstants[0]; isLessThan(i, length); ++i, ++n) {
            sb.append((char)(charArray2[i] ^ charArray[n % charArray.length]));
            new String();
        }
        return String.valueOf(sb);
    }
    
    private static boolean isNotSameObject(final Object o, final Object o2) {
        return o != o2;
    }
    
    /**
     * Runs on every move; the early returns keep exempt players from touching any state except
     * lastdamage.
     */
    @EventHandler
    public void onMove(final PlayerMoveEvent playerMoveEvent) {
        final Player player = playerMoveEvent.getPlayer();
        final Location from = playerMoveEvent.getFrom();
        final Location to = playerMoveEvent.getTo();
        // Distance is rounded to two decimals first, so a 0.046-block step rounds to 0.05 and is
        // not skipped.
        if (isNegative(compareDoubles(this.getDistance(from, to), 0.05))) {
            return;
        }
        // The whole check applies only outside creative and spectator mode and outside vehicles.
        if (isZero(player.getGameMode().equals(GameMode.CREATIVE) ? 1 : 0) && isZero(player.getGameMode().equals(GameMode.SPECTATOR) ? 1 : 0) && !isNonZero(player.isInsideVehicle() ? 1 : 0)) {
            if (!isZero(player.isFlying() ? 1 : 0) || !isZero(player.hasPotionEffect(PotionEffectType.SPEED) ? 1 : 0) || isNonZero(player.hasPotionEffect(PotionEffectType.JUMP) ? 1 : 0)) {
                return;
            }
            // A player with no damage record gets the current time, so the first 1500 ms of
            // tracked movement are always skipped.
            this.lastdamage.putIfAbsent(player, System.currentTimeMillis());
            new String();
            if (isNegative(compareLongValues(System.currentTimeMillis() - this.lastdamage.get(player), 1500L))) {
                return;
            }
            // Ice or packed ice under the from block resets the bypass timer, since sliding
            // carries players further per jump.
            if (!isNotSameObject(from.getBlock().getRelative(SpeedB.intConstants[0], SpeedB.intConstants[1], SpeedB.intConstants[0]).getType(), Material.PACKED_ICE) || isSameObject(from.getBlock().getRelative(SpeedB.intConstants[0], SpeedB.intConstants[1], SpeedB.intConstants[0]).getType(), Material.ICE)) {
                this.bypass.put(player, System.currentTimeMillis());
                new String();
            }
            // Any non-air block two above the from block also resets the bypass timer.
            if (isNotSameObject(from.getBlock().getRelative(SpeedB.intConstants[0], SpeedB.intConstants[2], SpeedB.intConstants[0]).getType(), Material.AIR)) {
                this.bypass.put(player, System.currentTimeMillis());
                new String();
            }
            this.indicator.putIfAbsent(player, SpeedB.intConstants[3]);
            new String();
            // A landing is accepted only after a jump was seen (indicator 0) and the fall reached
            // 0.5 blocks; it then rearms jump detection.
            if (isNonNegative(compareFloats(player.getFallDistance(), 0.5f)) && isZero(this.indicator.get(player))) {
                this.land.put(player, player.getLocation());
                new String();
                this.indicator.put(player, SpeedB.intConstants[3]);
                new String();
            }
            // A jump start needs nonzero velocity and rising Y while armed (indicator 1); it
            // switches to waiting for the landing.
            if (isPositive(compareDoublesSigned(player.getVelocity().length(), 0.0)) && isNegative(compareDoubles(from.getY(), to.getY())) && isEqual(this.indicator.get(player), SpeedB.intConstants[3])) {
                this.jump.put(player, player.getLocation());
                new String();
                this.indicator.put(player, SpeedB.intConstants[0]);
                new String();
            }
            this.legit.putIfAbsent(player, SpeedB.intConstants[0]);
            new String();
            this.failed.putIfAbsent(player, SpeedB.intConstants[0]);
            new String();
            // A player seen here for the first time gets the current time, so evaluation waits
            // 2000 ms.
            this.bypass.putIfAbsent(player, System.currentTimeMillis());
            new String();
            // Once both locations exist they stay in the maps, so this runs on every later move,
            // not once per jump.
            if (isNonZero(this.jump.containsKey(player) ? 1 : 0) && isNonZero(this.land.containsKey(player) ? 1 : 0) && isNonNegative(compareLongValues(Math.abs(System.currentTimeMillis() - this.bypass.get(player)), 2000L))) {
                // Example: jump at x=0, z=0 and landing at x=3, z=3 on the same block Y gives
                // 4.24, which is at least 4.0 and counts as failed.
                if (isEqual(this.jump.get(player).getBlockY(), this.land.get(player).getBlockY()) && isNonNegative(compareDoublesSigned(this.getDistance(this.jump.get(player), this.land.get(player)), 0.8 * 5.0))) {
                    this.failed.put(player, this.failed.get(player) + SpeedB.intConstants[3]);
                    new String();
                    // Both locations move to the current spot, so the same pair is not counted
                    // again; the next pair compares zero distance until the indicator cycle
                    // replaces them.
                    this.jump.put(player, player.getLocation());
                    new String();
                    this.land.put(player, player.getLocation());
                    new String();
                    new String();
                    if (4 + 36 - 16 + 153 < 41 + 116 + 11 - 5) {
                        return;
                    }
                }
                else {
                    // Any evaluated pair that differs in block Y or spans under 4.0 blocks counts
                    // here, on each move while the pair stands.
                    this.legit.put(player, this.legit.get(player) + SpeedB.intConstants[3]);
                    new String();
                }
            }
            this.lastflag.putIfAbsent(player, 0L);
            new String();
            // flag when too-long jumps are frequent compared to normal ones
            if (isNonPositive(compareDoubles((double) this.legit.get(player) / this.failed.get(player), this.THRESHOLD)) && isGreaterOrEqual(this.failed.get(player), SpeedB.intConstants[4]) && isNonNegative(compareLongValues(Math.abs(System.currentTimeMillis() - this.lastflag.get(player)), 2000L))) {
                this.flagCheck(player);
                this.lastflag.put(player, System.currentTimeMillis());
                new String();
            }
            // At 100 legit moves both counters restart, so old failures stop counting toward the
            // ratio.
            if (isGreaterOrEqual(this.legit.get(player), SpeedB.intConstants[5])) {
                this.legit.put(player, SpeedB.intConstants[0]);
                new String();
                this.failed.put(player, SpeedB.intConstants[0]);
                new String();
            }
        }
    }
    
    private static boolean isNegative(final int n) {
        return n < 0;
    }
    
    /**
     * For NaN this returns 1, while compareDoublesSigned returns -1.
     */
    private static int compareDoubles(final double n, final double n2) {
        return (n <= n2) ? ((n < n2) ? -1 : 0) : 1;
    }
    
    private static boolean isGreaterOrEqual(final int n, final int n2) {
        return n >= n2;
    }
    
    private static boolean isNonNegative(final int n) {
        return n >= 0;
    }
    
    // horizontal distance, rounded to two decimals
    public double getDistance(final Location location, final Location location2) {
        final double deltaX = location.getX() - location2.getX();
        final double deltaZ = location.getZ() - location2.getZ();
        // sqrt of a square is the absolute value, so these are just |dz| and |dx|.
        final double absZ = Math.sqrt(Math.pow(deltaZ, 0.0 + 0.0 - 0.0 + 2.0));
        final double absX = Math.sqrt(Math.pow(deltaX, 0.0 + 0.0 - 0.0 + 2.0));
        final double distance = Math.sqrt(Math.pow(absZ, 0.0 + 4.0 - 2.0) + Math.pow(absX, 0.0 + 4.0 - 2.0));
        // Example: dx 3 and dz 4 give 5.0; a distance of 0.1234 becomes 0.12.
        return Math.round(distance * (0.0 + 0.0 - 0.0 + 100.0)) / (0.0 + 0.0 - 0.0 + 100.0);
    }
    
    private static boolean isPositive(final int n) {
        return n > 0;
    }
    
    private static int compareDoublesSigned(final double n, final double d) {
        return (n > d) ? 1 : ((n == d) ? 0 : -1);
    }
    
    /**
     * Each map is keyed by Player and starts empty; entries appear lazily in onMove and onHit.
     */
    public SpeedB(final Main plugin) {
        this.THRESHOLD = 20.0;
        this.failed = new HashMap<Player, Integer>();
        this.legit = new HashMap<Player, Integer>();
        this.jump = new HashMap<Player, Location>();
        this.land = new HashMap<Player, Location>();
        this.indicator = new HashMap<Player, Integer>();
        this.lastflag = new HashMap<Player, Long>();
        this.lastdamage = new HashMap<Player, Long>();
        this.bypass = new HashMap<Player, Long>();
        this.plugin = plugin;
    }
    
    private static boolean isNonPositive(final int n) {
        return n <= 0;
    }
    
    /**
     * Derives a key by hashing s, sets up the cipher with mode 2 (Cipher.DECRYPT_MODE), then
     * decrypts the Base64-decoded input; any exception prints a stack trace and returns null.
     */
    private static String decryptWithCipher(final String input, final String s) {
        try {
            final SecretKeySpec keySpec = new SecretKeySpec(MessageDigest.getInstance("").digest(s.getBytes(StandardCharsets.UTF_8)), "");
            final Cipher instance = Cipher.getInstance("");
            instance.init(SpeedB.intConstants[2], keySpec);
            return new String(instance.doFinal(Base64.getDecoder().decode(input.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }
    
    static {
        // The int table must exist first because initStringConstants indexes through it.
        initIntConstants();
        initStringConstants();
    }

    /**
     * Removes the player from every map, so a rejoining player starts over with indicator 1, zero
     * counters and fresh 1500 ms and 2000 ms pauses.
     */
    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        lastflag.remove(player);
        indicator.remove(player);
        legit.remove(player);
        jump.remove(player);
        lastdamage.remove(player);
        bypass.remove(player);
        failed.remove(player);
        land.remove(player);
    }
}
