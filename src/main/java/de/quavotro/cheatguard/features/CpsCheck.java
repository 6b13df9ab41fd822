/*
 * Measures a player's left-click rate over ten seconds and reports a verdict to the player who
 * asked. The static startCheck marks the target in checking and zeroes their count in hits, then
 * runs a task once per second. Meanwhile onHit adds one to hits for each left click in the air,
 * but only while the clicker's checking entry is true. After ten runs the task turns checking off,
 * divides the total by ten, grades the rate against fixed thresholds and sends the result.
 */
package de.quavotro.cheatguard.features;

import de.quavotro.cheatguard.main.Main;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.scheduler.BukkitRunnable;

public class CpsCheck implements Listener {

    static Main plugin;

    /**
     * Keyed by player name. True only while a check on that player is running; onHit fills in
     * false for anyone it has not seen.
     */
    public static HashMap<String, Boolean> checking = new HashMap<>();
    /**
     * Click counts keyed by the Player object rather than the name. startCheck resets an entry to
     * zero, and onHit only raises it while the player's checking flag is true.
     */
    public static HashMap<Player, Integer> hits = new HashMap<>();

    private static int[] intConstants;
    private static String[] messages;

    static {
        initIntConstants();
        initMessages();
    }

    private static boolean isNonZero(int value) {
        return (value != 0);
    }

    private static boolean isZero(int value) {
        return (value == 0);
    }

    private static void initIntConstants() {
        // The values work out to 0, 1 (3 & ~2), 2 and 8. They serve as array indexes, as the start
        // value for counts, as the increment per click and as the size of the messages array.
        intConstants = new int[4];
        intConstants[0] = 0;
        intConstants[1] = "   ".length() & ~"  ".length();
        intConstants[2] = "  ".length();
        intConstants[3] = 8;
    }

    /**
     * The task below checks the target's counters but only sends messages to player, so the two
     * players can be the same or different. Starting a second check on the same target resets that
     * target's count to zero.
     */
    public static void startCheck(Player player, Player target) {
        player.sendMessage(messages[intConstants[0]] + target.getName() + messages[intConstants[1]]);
        // This must be set before the task starts, because onHit ignores clicks from the target
        // until the flag is true.
        checking.put(target.getName(), (intConstants[1] != 0));
        hits.put(target, intConstants[0]);
        // The task runs right away and then every 20 ticks. With a normal tick rate that is once
        // per second.
        new BukkitRunnable() {
            private String[] taskMessages;
            private int[] taskInts;
            {
                initTaskInts();
                initTaskMessages();
            }
            int i = taskInts[0];
            //max 10 seconds /cps

            private String decryptDes(String value, String pass) {
                String result = null;
                try {
                    SecretKeySpec key = new SecretKeySpec(Arrays.copyOf(MessageDigest.getInstance("").digest(pass.getBytes(StandardCharsets.UTF_8)), taskInts[9]), "DES");
                    Cipher cipher = Cipher.getInstance("DES");
                    cipher.init(Cipher.DECRYPT_MODE, key);
                    result = new String(cipher.doFinal(Base64.getDecoder().decode(value.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return result;
            }

            private String decodeXor(String value, String pass) {
                value = new String(Base64.getDecoder().decode(value.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
                StringBuilder result = new StringBuilder();
                char[] password = pass.toCharArray();
                for (int i = taskInts[0], j = taskInts[0]; isLessThan(j, value.toCharArray().length); j++) {
                    char c = value.toCharArray()[j];
                    result.append((char) (c ^ password[i % password.length]));
                    i++;
                }
                return String.valueOf(result);
            }

            private int compare(double value1, double value2) {
                return value1 > value2 ? 1 : value1 == value2 ? 0 : -1;
            }

            private boolean isPositive(int value) {
                return (value > 0);
            }

            private boolean isLessThan(int value, int min) {
                return (value < min);
            }

            private String decryptDefault(String value, String pass) {
                String result = null;
                try {
                    SecretKeySpec key = new SecretKeySpec(MessageDigest.getInstance("").digest(pass.getBytes(StandardCharsets.UTF_8)), "");
                    Cipher cipher = Cipher.getInstance("");
                    cipher.init(Cipher.DECRYPT_MODE, key);
                    result = new String(cipher.doFinal(Base64.getDecoder().decode(value.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return result;
            }

            public void run() {
                // Turning the flag off first stops onHit from counting clicks that arrive while
                // the result is being sent.
                if (isAtLeast(i, taskInts[1])) {
                    checking.put(target.getName(), (taskInts[0] != 0));
                    // clicks averaged over the 10 seconds up to this run, rounded to one decimal
                    double cps = hits.get(target) / 10D;
                    cps = Math.round(cps * 10);
                    cps = cps / 10;
                    String safety = taskMessages[taskInts[0]];
                    // Each threshold is a strict greater-than, and a later match overrides an
                    // earlier one. For example, 125 clicks give 12.5 CPS, which is suspicious; 120
                    // clicks give exactly 12.0, which stays legit; 205 clicks give 20.5, which is
                    // cheating.
                    if (isPositive(compare(cps, 12))) {
                        safety = taskMessages[taskInts[2]];
                    }
                    if (isPositive(compare(cps, 16))) {
                        safety = taskMessages[taskInts[3]];
                    }
                    if (isPositive(compare(cps, 20))) {
                        safety = taskMessages[taskInts[4]];
                    }
                    // Builds a line like "<prefix><name> clicked <cps> CPS (<verdict>)" from
                    // indexes 4 to 7 around the name, the rate and the verdict.
                    player.sendMessage(taskMessages[taskInts[5]] + target.getName() + taskMessages[taskInts[6]] + cps + taskMessages[taskInts[7]] + safety + taskMessages[taskInts[8]]);
                    cancel();
                }
                // This still runs after cancel(), which is harmless because the task does not run
                // again.
                i += taskInts[2];
            }


            private boolean isAtLeast(int value, int value1) {
                return (value >= value1);
            }

            private void initTaskInts() {
                taskInts = new int[10];
                taskInts[0] = 0;
                taskInts[1] = 10;
                taskInts[2] = " ".length();
                taskInts[3] = "  ".length();
                taskInts[4] = "   ".length();
                taskInts[5] = 4;
                taskInts[6] = 5;
                taskInts[7] = 6;
                taskInts[8] = 7;
                taskInts[9] = 8;
            }

            private void initTaskMessages() {
                taskMessages = new String[taskInts[9]];
                // Indexes 0 to 3 hold the verdicts from mildest to strongest. Indexes 4 to 7 hold
                // the pieces of the report message.
                taskMessages[taskInts[0]] = "§alegit";
                taskMessages[taskInts[2]] = "§esuspicious";
                taskMessages[taskInts[3]] = "§6likely cheating";
                taskMessages[taskInts[4]] = "§ccheating";
                taskMessages[taskInts[5]] = "§8[§cCheatGuard§8] §e";
                taskMessages[taskInts[6]] = " §7clicked §e";
                taskMessages[taskInts[7]] = " §7CPS §8(";
                taskMessages[taskInts[8]] = "§8)";
            }

        }.runTaskTimer(Main.Instance, 0L, 20L);
    }

    private static String decryptDes(String value, String pass) {
        String result = null;
        try {
            SecretKeySpec key = new SecretKeySpec(Arrays.copyOf(MessageDigest.getInstance("").digest(pass.getBytes(StandardCharsets.UTF_8)), intConstants[3]), "DES");
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(Cipher.DECRYPT_MODE, key);
            result = new String(cipher.doFinal(Base64.getDecoder().decode(value.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    private static void initMessages() {
        // Two entries: the text before the target's name and the text after it in the start
        // message.
        messages = new String[intConstants[2]];
        messages[intConstants[0]] = "§8[§cCheatGuard§8] §7Counting the clicks of §e";
        messages[intConstants[1]] = " §7for ten seconds...";
    }


    public CpsCheck(Main plugin) {
        PlayTime.plugin = plugin;
    }

    private static String decodeXor(String value, String pass) {
        value = new String(Base64.getDecoder().decode(value.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
        StringBuilder result = new StringBuilder();
        char[] password = pass.toCharArray();
        for (int i = intConstants[0], j = intConstants[0]; isLessThan(j, value.toCharArray().length); j++) {
            char c = value.toCharArray()[j];
            result.append((char) (c ^ password[i % password.length]));
            i++;
        }
        return String.valueOf(result);
    }

    private static boolean isLessThan(int value, int min) {
        return (value < min);
    }

    @EventHandler
    public static void onHit(PlayerInteractEvent e) {
        Player p = e.getPlayer();
        // Only left clicks in the air are counted. Left-clicking a block or any right click
        // returns early.
        if (isZero(e.getAction().equals(Action.LEFT_CLICK_AIR) ? 1 : 0))
            return;
        // Makes sure the lookup on the next line finds an entry, since unboxing a missing Boolean
        // would throw.
        checking.putIfAbsent(p.getName(), (intConstants[0] != 0));
        if (isNonZero(checking.get(p.getName()) ? 1 : 0)) {
            hits.putIfAbsent(p, intConstants[0]);
            // Adds 1 per qualifying click. putIfAbsent covers a player whose checking flag is true
            // but who has no count yet.
            hits.put(p, hits.get(p) + intConstants[1]);
        }
    }

}
