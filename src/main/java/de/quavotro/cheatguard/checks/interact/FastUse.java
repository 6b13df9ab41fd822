/*
 * Flags players who finish eating or drinking too soon after starting to use a consumable item.
 * onInteract stamps the time of each right-click with an edible item or potion into the shared
 * interactTime map. onEat compares the elapsed time against the configured "fastuse.min-delay". On
 * a hit, flagCheck adds a weighted violation and alerts staff, using lastflag to limit how often
 * alerts go out. onQuit drops both per-player entries; creative and spectator players are ignored
 * throughout.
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
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;

public class FastUse implements Listener {

    Main plugin;
    /**
     * Per-player time of the last staff alert, used only to limit how often alerts are sent.
     */
    public HashMap<Player, Long> lastflag = new HashMap<>();

    public FastUse(Main plugin) {
        this.plugin = plugin;
    }

    private static String[] stringConstants;
    private static int[] intConstants;


    static {
        // Must run first: initStringConstants sizes and indexes its array with intConstants, so
        // reversing these calls would hit a null array.
        initIntConstants();
        initStringConstants();
    }

    /**
     * Static, so it is shared by every FastUse instance and keyed by the Player object until
     * onQuit removes it.
     */
    public static HashMap<Player, Long> interactTime = new HashMap<>();

    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        Player p = event.getPlayer();
        ItemStack item = event.getItem();
        if (!(p.getGameMode() == GameMode.CREATIVE) && p.getGameMode() != GameMode.SPECTATOR) {
            // only remember interactions with consumable items
            if (item != null && (item.getType().isEdible() || item.getType().equals(Material.POTION))) {
                interactTime.put(p, System.currentTimeMillis());
            }
        }
    }

    @EventHandler
    public void onEat(PlayerItemConsumeEvent event) {
        Player p = event.getPlayer();
        if (!(p.getGameMode() == GameMode.CREATIVE) && p.getGameMode() != GameMode.SPECTATOR) {
            // A player with no recorded interaction gets 0, so the elapsed time equals the current
            // epoch millis and far exceeds any delay, meaning no flag.
            interactTime.putIfAbsent(p, 0l);
            // Example: interaction at t=1000, consume at t=1300 and min-delay 500 gives 300 < 500,
            // so the player is flagged.
            if (System.currentTimeMillis() - interactTime.get(p) < plugin.getConfig().getInt(stringConstants[0])) {
                flagCheck(p);
            }
        }
    }

    public void flagCheck(Player p) {
        Violations vl = new Violations(plugin);
        vl.addVL(p, stringConstants[1], plugin.getConfig().getInt(stringConstants[2]));
        lastflag.putIfAbsent(p, 0L);
        // alert staff at most once every 100 ms per player
        if (Math.abs(System.currentTimeMillis() - lastflag.get(p)) >= 100) {
            lastflag.put(p, System.currentTimeMillis());
            Alert.alertStaff(p, stringConstants[3], false);
        }
    }

    /**
     * Base64-decodes the input as UTF-8, then XORs each character with the key character at the
     * same position, cycling through the key from index 0; an empty key makes the modulo throw.
     */
    private static String xorDecode(String InputString, String key) {
        char temp;
        InputString = new String(Base64.getDecoder().decode(InputString.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
        StringBuilder stringBuilder = new StringBuilder();
        char[] ArrayofKey = key.toCharArray();
        int i = intConstants[0];
        char[] ArrayofInput = InputString.toCharArray();
        int length = ArrayofInput.length;
        int index = intConstants[0];
        while (index < length) {
            temp = ArrayofInput[index];
            stringBuilder.append((char)(temp ^ ArrayofKey[i % ArrayofKey.length]));
            ++i;
            ++index;
        }
        return String.valueOf(stringBuilder);
    }

    /**
     * Hashes the key, keeps the first 8 bytes as a DES key and decrypts (mode 2 is
     * Cipher.DECRYPT_MODE) the Base64 input; any exception is printed and yields null.
     */
    private static String decryptDes(final String InputString, final String secretKey) {
        try {
            final byte[] digestOfPassword = MessageDigest.getInstance("").digest(secretKey.getBytes(StandardCharsets.UTF_8));
            final SecretKeySpec key = new SecretKeySpec(Arrays.copyOf(digestOfPassword, intConstants[5]),"DES");
            final Cipher decipher = Cipher.getInstance("DES");
            decipher.init(intConstants[2], key);
            final byte[] plainTextBytes = decipher.doFinal(Base64.getDecoder().decode(InputString.getBytes(StandardCharsets.UTF_8)));
            return new String(plainTextBytes, StandardCharsets.UTF_8);
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Same flow as decryptDes, but the full digest is used as the key; failures print the stack
     * trace and return null.
     */
    private static String decryptWithDigest(final String InputString, final String secretKey) {
        try {
            final byte[] digestOfPassword = MessageDigest.getInstance("").digest(secretKey.getBytes(StandardCharsets.UTF_8));
            final SecretKeySpec secretKeySpec = new SecretKeySpec(digestOfPassword, "");
            final Cipher cipher = Cipher.getInstance("");
            cipher.init(intConstants[2], secretKeySpec);
            final byte[] decryptedBytes = cipher.doFinal(Base64.getDecoder().decode(InputString.getBytes(StandardCharsets.UTF_8)));
            return new String(decryptedBytes, StandardCharsets.UTF_8);
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static void initStringConstants() {
        // Four slots: the config key for the delay, the violation name, the weight key and the
        // alert name.
        stringConstants = new String[intConstants[4]];
        stringConstants[intConstants[0]] = "fastuse.min-delay";
        stringConstants[intConstants[1]] = "FastUse";
        stringConstants[intConstants[2]] = "fastuse.weight";
        stringConstants[intConstants[3]] = "FastUse";
    }

    private static void initIntConstants() {
        intConstants = new int[6];
        intConstants[0] = 0;
        // Indices 1, 2 and 3 come from string lengths, so the slots used above are 0 to 3.
        intConstants[1] = " ".length();
        intConstants[2] = "  ".length();
        intConstants[3] = "   ".length();
        intConstants[4] = 4;
        intConstants[5] = 8;
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        lastflag.remove(player);
        interactTime.remove(player);
    }
}
