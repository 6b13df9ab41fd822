/*
 * Flags players who break a bed or a dragon egg while their line of sight points at a block of
 * another type. onBreak filters by game mode and block type, then compares the targeted block
 * within 5 blocks against the broken block. flagCheck adds a violation weighted by
 * "ghosthand.type-A.weight" and alerts staff with the "A" type label, at most once per 100 ms per
 * player. The static block fills intConstants before stringConstants, because the string slots are
 * indexed through the int constants.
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
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class GhostHandA implements Listener {

    Main plugin;
    private static int[] intConstants;
    public HashMap<Player, Long> lastflag = new HashMap<>();

    public GhostHandA(Main plugin) {
        this.plugin = plugin;
    }

    private static String[] stringConstants;

    static {
        initIntConstants();
        initStringConstants();
    }

    @EventHandler
    public void onBreak(final BlockBreakEvent event) {
        if (!(event.getPlayer() instanceof Player)) {
            return;
        }
        Player p = event.getPlayer();
        // skip players in creative or spectator mode
        if (!(p.getGameMode().equals(GameMode.CREATIVE) ? isZero(1) : isZero(0)) || p.getGameMode().equals(GameMode.SPECTATOR)) {
            return;
        }
        // Returns unless the block is BED, BED_BLOCK or DRAGON_EGG; isNotSameRef is an identity
        // check, which matches enum constants correctly.
        if (event.getBlock().getType() != Material.BED && event.getBlock().getType() != Material.BED_BLOCK && isNotSameRef(event.getBlock().getType(), Material.DRAGON_EGG)) {
            return;
        }
        // Looks up the block in the player's line of sight, at most 5 blocks away, with the
        // default set of see-through blocks.
        Block target = p.getTargetBlock(null, 5);
        // A differing type means the broken block is not the one being looked at, for example
        // breaking a bed hidden behind a wall.
        if (isNotSameRef(target.getType(), event.getBlock().getType())) {
            flagCheck(p);
        }
    }

    public void flagCheck(Player p) {
        Violations vl = new Violations(plugin);
        // Adds the violation under "GhostHand", weighted by the configured type-A weight.
        vl.addVL(p, stringConstants[intConstants[1]], plugin.getConfig().getInt(stringConstants[intConstants[2]]));
        lastflag.putIfAbsent(p, 0L);
        // alert staff at most once every 100 ms per player
        if (Math.abs(System.currentTimeMillis() - lastflag.get(p)) >= 100) {
            lastflag.put(p, System.currentTimeMillis());
            Alert.alertStaff(p, stringConstants[intConstants[3]], stringConstants[intConstants[0]], intConstants[1] != 0);
        }
    }

    private static String decryptDes(final String InputString, final String secretKey) {
        try {
            final byte[] digestOfPassword = MessageDigest.getInstance("").digest(secretKey.getBytes(StandardCharsets.UTF_8));
            final SecretKeySpec key = new SecretKeySpec(Arrays.copyOf(digestOfPassword, intConstants[5]), "DES");
            final Cipher decipher = Cipher.getInstance("DES");
            // Mode 2 is Cipher.DECRYPT_MODE; the DES key is the first 8 bytes of the digest.
            decipher.init(intConstants[3], key);
            final byte[] plainTextBytes = decipher.doFinal(Base64.getDecoder().decode(InputString.getBytes(StandardCharsets.UTF_8)));
            return new String(plainTextBytes, StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static String decryptWithDigest(final String InputString, final String secretKey) {
        try {
            final byte[] digestOfPassword = MessageDigest.getInstance("").digest(secretKey.getBytes(StandardCharsets.UTF_8));
            final SecretKeySpec secretKeySpec = new SecretKeySpec(digestOfPassword, "");
            final Cipher cipher = Cipher.getInstance("");
            // Uses the whole digest as key material, decrypts the Base64 input, and returns null
            // after printing any failure.
            cipher.init(intConstants[3], secretKeySpec);
            final byte[] decryptedBytes = cipher.doFinal(Base64.getDecoder().decode(InputString.getBytes(StandardCharsets.UTF_8)));
            return new String(decryptedBytes, StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static void initStringConstants() {
        // Holds the violation name, weight key, alert name and the "A" type label passed to the
        // alert.
        stringConstants = new String[intConstants[4]];
        stringConstants[intConstants[1]] = "GhostHand";
        stringConstants[intConstants[2]] = "ghosthand.type-A.weight";
        stringConstants[intConstants[3]] = "GhostHand";
        stringConstants[intConstants[0]] = "A";
    }


    private static void initIntConstants() {
        intConstants = new int[6];
        intConstants[0] = "   ".length();
        intConstants[1] = (0xFF ^ 0xC4) & (0x9E ^ 0xDE ^ (0xE4 ^ 0x9F) ^ -" ".length());
        intConstants[2] = " ".length();
        intConstants[3] = "  ".length();
        intConstants[4] = 4;
        intConstants[5] = 8;
    }


    /**
     * Identity comparison; sound for enum constants such as Material, which are singletons.
     */
    private static boolean isNotSameRef(final Object o1, final Object o2) {
        return o1 != o2;
    }

    private static boolean isZero(final int n) {
        return n == 0;
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Only lastflag holds per-player state here, so it is the only map cleared on quit.
        lastflag.remove(event.getPlayer());
    }
}
