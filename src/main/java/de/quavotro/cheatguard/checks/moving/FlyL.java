/*
 * Flags sprinting, non-flying players whose airborne movement follows a fixed pattern. On each
 * PlayerMoveEvent the code first checks whether the player is near the ground. Once the player has
 * been off the ground for 200 ms, each move is compared with a prediction: the previous move's
 * start point plus its look direction. Two per-player counters track how steady and how small that
 * error stays. When either counter reaches its threshold, flagCheck may set the player back, adds
 * violation points and alerts staff at most every 200 ms. All state lives in Player-keyed HashMaps
 * that onQuit clears.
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
import org.bukkit.util.Vector;

public class FlyL implements Listener {

    /**
     * Supplies the config read in flagCheck and is handed to each Violations instance.
     */
    Main plugin;

    /**
     * Millis of the last move that started or ended near ground; a player first seen in the air
     * gets 0, which puts them past the 200 ms grace at once.
     */
    public HashMap<Player, Long> lastground = new HashMap<>();
    /**
     * Look direction at the start of the previous airborne move, used as the expected displacement
     * of the next move.
     */
    public HashMap<Player, Vector> velocity = new HashMap<>();
    public HashMap<Player, Double> lastdist = new HashMap<>();
    public HashMap<Player, Integer> samestreak = new HashMap<>();
    /**
     * Rises by one for each move whose error is under 0.6. It falls by 5 for a larger move only
     * while it is at least 5, so it never goes negative; at 3 a large move leaves it at 3.
     */
    public HashMap<Player, Integer> lowstreak = new HashMap<>();

    /**
     * Time of the last staff alert per player, used only to space out alerts.
     */
    public HashMap<Player, Long> lastflag = new HashMap<>();

    private static String[] messages;
    /**
     * Besides indexing messages, entries 2, 3 and 4 serve as the thresholds 20, 5 and 30 in
     * onMove, and entry 8 is a key length.
     */
    private static int[] indexes;

    private static void initIndexes() {
        indexes = new int[9];
        indexes[0] = 0;
        indexes[1] = 1;
        indexes[2] = 20;
        indexes[3] = 5;
        indexes[4] = 30;
        indexes[5] = 2;
        indexes[6] = 3;
        indexes[7] = 4;
        indexes[8] = 8;
    }

    private static void initMessages() {
        // Five slots: the setback and weight config keys, the violation name, and the alert name
        // and type label.
        messages = new String[indexes[3]];
        messages[indexes[0]] = "fly.cancel";
        messages[indexes[1]] = "Fly";
        messages[indexes[5]] = "fly.type-L.weight";
        messages[indexes[6]] = "Fly";
        messages[indexes[7]] = "L";
    }

    static {
        initIndexes();
        initMessages();
    }

    public FlyL(Main instance) {
        plugin = instance;
    }

    /**
     * Samples nine points, with x and z each at -0.3, 0 and 0.3, at 0.1001 below the location. It
     * returns true on the first point whose block is anything but air, so a player half over a
     * ledge still counts as grounded.
     */
    public boolean isNearGround(Location location) {
        double offset = 0.3;
        for (double x = -offset; x <= offset; x += offset) {
            for (double z = -offset; z <= offset; z += offset) {
                if (location.clone().add(x, -0.1001, z).getBlock().getType() != Material.AIR) {
                    return true;
                }
            }
        }

        return false;
    }

    @EventHandler
    public void onMove(PlayerMoveEvent e) {
        Player p = e.getPlayer();
        // Only players who are sprinting, not flying, not in a vehicle and not in creative or
        // spectator mode are checked.
        if (!p.isFlying()
            && !p.isInsideVehicle()
            && p.isSprinting()
            && !p.getGameMode().equals(GameMode.CREATIVE)
            && !p.getGameMode().equals(GameMode.SPECTATOR)) {
            // Testing both ends of the move means a step that leaves or lands on ground still
            // refreshes the timestamp.
            if (isNearGround(e.getFrom()) || isNearGround(e.getTo())) {
                lastground.put(p, System.currentTimeMillis());
                "".length();
            } else {
                lastground.putIfAbsent(p, 0L);
                "".length();
                // For the first 200 ms after leaving the ground the move is skipped entirely, so
                // lastdist and velocity keep their older values.
                if (compareLongsOrdered(System.currentTimeMillis() - lastground.get(p), 200) < 0) {
                    return;
                }

                Vector vec = e.getFrom().getDirection();
                // The first airborne move seeds the prediction with its own direction.
                velocity.putIfAbsent(p, vec);
                "".length();
                // getDirection is a unit vector, so the prediction assumes one block of travel
                // along where the player looked last move; dist is the gap between that point and
                // the real destination.
                Location predict = e.getFrom().clone().add(velocity.get(p));
                double dist = e.getTo().distance(predict);
                // A steady-error streak needs a previous error, so a player's first counted
                // airborne move only records one.
                if (lastdist.containsKey(p)) {
                    samestreak.putIfAbsent(p, indexes[0]);
                    "".length();
                    // An error within 0.01 of the previous one, such as 0.734 then 0.741, extends
                    // the streak; any larger change resets it to zero.
                    if (isNonPositive(compareDoubles(Math.abs(lastdist.get(p) - dist), 0.01))) {
                        samestreak.put(p, samestreak.get(p) + indexes[1]);
                        "".length();
                    } else
                        samestreak.put(p, indexes[0]);

                    "".length();
                    // From 20 steady moves on, every further steady move flags again until the
                    // streak breaks.
                    if (isAtLeast(samestreak.get(p), indexes[2])) {
                        flagCheck(p);
                    }
                }
                lowstreak.putIfAbsent(p, indexes[0]);
                "".length();
                // Example: 30 moves under 0.6 in a row reach 30 and flag; one larger move then
                // drops 30 to 25.
                if (compareDoubles(dist, 0.6) < 0) {
                    lowstreak.put(p, lowstreak.get(p) + indexes[1]);
                    "".length();
                } else if (isAtLeast(lowstreak.get(p), indexes[3])) {
                    lowstreak.put(p, lowstreak.get(p) - indexes[3]);
                    "".length();
                }

                "".length();

                if (isAtLeast(lowstreak.get(p), indexes[4])) {
                    flagCheck(p);
                    "".length();
                }

                // Stored after both checks so the next move compares against this move's error.
                lastdist.put(p, dist);
                "".length();
                // The direction is refreshed from this move's start to build the next prediction.
                velocity.put(p, e.getFrom().getDirection());
                "".length();
            }
        }
    }

    /**
     * Setback and violation points apply on every call. Only the staff alert is limited to once
     * per 200 ms per player, using the absolute gap from the last alert.
     */
    public void flagCheck(Player p) {
        // The player is set back only when the fly.cancel config value is true.
        if (isNonZero(plugin.getConfig().getBoolean(messages[indexes[0]]) ? 1 : 0))
            Canceling.setBack(p);

        Violations vl = new Violations(plugin);
        // Each flag adds the configured fly.type-L.weight as points under the name Fly.
        vl.addVL(p, messages[indexes[1]], plugin.getConfig().getInt(messages[indexes[5]]));

        lastflag.putIfAbsent(p, 0L);
        "".length();

        if (isNonNegative(compareLongs(Math.abs(System.currentTimeMillis() - lastflag.get(p)), 200))) {
            lastflag.put(p, System.currentTimeMillis());
            "".length();

            // Passes the check name and type label; indexes[1] == 1 always evaluates to true here.
            Alert.alertStaff(p, messages[indexes[6]],messages[indexes[7]], indexes[1] == 1);
        }


    }

    private static boolean isNonPositive(int n) {
        return n <= 0;
    }

    private static boolean isLessThan(int n, int n2) {
        return n < n2;
    }

    /**
     * Returns -1, 0 or 1; if either argument is NaN both comparisons fail and the result is 1.
     */
    private static int compareDoubles(double n, double n2) {
        return n < n2 ? -1 : n == n2 ? 0 : 1;
    }

    private static boolean isNonZero(int n) {
        return n != 0;
    }

    private static boolean isNonNegative(int n) {
        return n >= 0;
    }

    private static boolean isAtLeast(int n, int n2) {
        return n >= n2;
    }

    private static int compareLongs(long n, long n2) {
        return n < n2 ? -1 : n == n2 ? 0 : 1;
    }

    private static int compareLongsOrdered(long n, long n2) {
        return n < n2 ? -1 : n == n2 ? 0 : 1;
    }

    // Base64-decodes the input and XORs it with the repeating key
    private static String decodeXor(String s, String s2) {
        s = new String(Base64.getDecoder().decode(s.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
        StringBuilder decodeString = new StringBuilder();
        char[] charArr = s2.toCharArray();
        int j = indexes[0];
        char[] s_charArr = s.toCharArray();
        int s_charArr_length = s_charArr.length;
        int i = indexes[0];
        while (isLessThan(i, s_charArr_length)) {
            char c = s_charArr[i];
            decodeString.append((char) (c ^ charArr[j % charArr.length]));
            "".length();
            j++;
            i++;
            "".length();
        }
        return String.valueOf(decodeString);
    }

    // Decrypts Base64 DES ciphertext with a key taken from the digest of the password
    private static String decryptDes(String s, String s2) {
        try {
            SecretKeySpec desKey = new SecretKeySpec(Arrays.copyOf(MessageDigest.getInstance("").digest(s2.getBytes(StandardCharsets.UTF_8)), indexes[8]), "DES");
            Cipher c = Cipher.getInstance("DES");
            c.init(Cipher.DECRYPT_MODE, desKey);
            return new String(c.doFinal(Base64.getDecoder().decode(s.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        lastground.remove(player);
        velocity.remove(player);
        lastdist.remove(player);
        samestreak.remove(player);
        lowstreak.remove(player);
        lastflag.remove(player);
    }
}
