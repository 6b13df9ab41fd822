/*
 * Runs a kill-aura check by spawning a fake player that only the checked player's client sees.
 * When that player left-clicks the air, at most once per 30 seconds, a fake player is spawned and
 * then moved around behind and above them every tick. Hits the player lands on it are counted, and
 * from the tenth hit on, each hit adds violation weight and may alert staff. All state is kept per
 * Player in the shared lists and maps: hasbot marks a running bot, and it is cleared when the
 * bot's timer ends or the player quits.
 */
package de.quavotro.cheatguard.checks.combat;

import com.mojang.authlib.GameProfile;

import de.quavotro.cheatguard.main.Alert;
import de.quavotro.cheatguard.main.Main;
import de.quavotro.cheatguard.main.PacketUseEntityEvent;
import de.quavotro.cheatguard.main.Violations;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import net.minecraft.server.v1_8_R3.EntityPlayer;
import net.minecraft.server.v1_8_R3.MinecraftServer;
import net.minecraft.server.v1_8_R3.PacketPlayOutEntityTeleport;
import net.minecraft.server.v1_8_R3.PacketPlayOutNamedEntitySpawn;
import net.minecraft.server.v1_8_R3.PacketPlayOutUpdateAttributes;
import net.minecraft.server.v1_8_R3.PlayerConnection;
import net.minecraft.server.v1_8_R3.PlayerInteractManager;
import net.minecraft.server.v1_8_R3.WorldServer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.craftbukkit.v1_8_R3.CraftServer;
import org.bukkit.craftbukkit.v1_8_R3.CraftWorld;
import org.bukkit.craftbukkit.v1_8_R3.entity.CraftPlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

public class KillAuraH implements Listener {

    private static final String VL_CHECK_NAME = "KillAura";
    private static final String VL_CONFIG_PATH = "killaura.type-H.weight";
    private static final String ALERT_NAME = "KillAura";
    private static final String ALERT_DETAIL = "H";
    private static final String BOT_NAME = "CheatGuardBot";

    Main plugin;
    /**
     * Players whose bot is currently active; both onClick and onHit test it before doing anything.
     */
    public List<Player> hasbot = new ArrayList<>();
    /**
     * Hits counted against the current bot; reset to 0 each time a new bot starts.
     */
    public HashMap<Player, Integer> hits = new HashMap<>();
    /**
     * Time of the last staff alert, used to throttle alerts to one per 200 ms.
     */
    public HashMap<Player, Long> lastflag = new HashMap<>();
    /**
     * Time the last bot was started, used for the 30-second cooldown.
     */
    public HashMap<Player, Long> lastcheck = new HashMap<>();
    /**
     * The fake player entity per player, reused by the tick task to move and hide it.
     */
    public HashMap<Player, EntityPlayer> fakeplayer = new HashMap<>();

    public KillAuraH(Main plugin) { this.plugin = plugin; }

    @EventHandler
    public void onClick(PlayerInteractEvent event) {
        if(!(event.getAction().equals(Action.LEFT_CLICK_AIR))) { return; }
        final Player player = event.getPlayer();
        // Seeding with 0 makes the first click always pass the cooldown, because the current time
        // minus 0 is far above 30000.
        lastcheck.putIfAbsent(player, 0L);
        if(hasbot.contains(player)) { return; }
        // Only one bot per 30 seconds: a click 20000 ms after the last start returns here.
        if(System.currentTimeMillis()-lastcheck.get(player) < 30000L) { return; }
        // The player is marked and the cooldown stamped before the spawn task runs, so clicks that
        // arrive before it runs are rejected.
        hasbot.add(player);
        hits.put(player, 0);
        lastcheck.put(player, System.currentTimeMillis());

        BukkitRunnable spawn = new BukkitRunnable() {
            @Override
            public void run() {
                MinecraftServer mcserv = ((CraftServer) Bukkit.getServer()).getServer();
                WorldServer mcworld = ((CraftWorld) event.getPlayer().getWorld()).getHandle();
                // The bot reuses the checked player's UUID but shows the fixed bot name.
                GameProfile gameprofile = new GameProfile(event.getPlayer().getUniqueId(), BOT_NAME);
                EntityPlayer bot = new EntityPlayer(mcserv, mcworld, gameprofile, new PlayerInteractManager(mcworld));
                boolean invisible = true;
                Violations.killaura.putIfAbsent(player, 0);
                Violations.aim.putIfAbsent(player, 0);
                // Players with higher violation levels get a visible bot
                if(!(Violations.killaura.get(player) <= 3) || Violations.aim.get(player) > 3) invisible = false;
                if(invisible) bot.setInvisible(true);
                else bot.setInvisible(false);
                fakeplayer.put(player, bot);
                PlayerConnection connection = ((CraftPlayer) player).getHandle().playerConnection;
                // The spawn packet goes only to this player's connection, so no other client sees
                // the bot.
                PacketPlayOutNamedEntitySpawn mcPacket0 = new PacketPlayOutNamedEntitySpawn(fakeplayer.get(player));
                connection.sendPacket(mcPacket0);
                PacketPlayOutUpdateAttributes mcPacket1 = new PacketPlayOutUpdateAttributes();
                connection.sendPacket(mcPacket1);
                startBot(player);
            }
        };
        // Schedules the spawn on the server's main thread for the next tick, where the server
        // entity is created and packets are sent.
        spawn.runTask(plugin);
    }

    @EventHandler
    public void onHit(PacketUseEntityEvent event) {
        Player player = event.getAttacker();
        if(!hasbot.contains(player)) { return; }
        // Only hits whose target's name equals the attacker's own name, ignoring case, are
        // counted.
        if(!event.getAttacked().getName().equalsIgnoreCase(player.getName())) { return; }
        hits.put(player, hits.get(player)+1);
        // The counter is not reset after a flag, so every hit from the tenth on calls flagCheck
        // again.
        if(hits.get(player) >= 10) { flagCheck(player); }
    }

    public void flagCheck(Player player) {
        Violations violations = new Violations(plugin);
        // Violation weight is added on every call; only the staff alert below is throttled.
        violations.addVL(player, VL_CHECK_NAME, plugin.getConfig().getInt(VL_CONFIG_PATH));
        lastflag.putIfAbsent(player, 0L);
        // On the first flag the stored time is 0, so the alert is sent at once.
        if(Math.abs(System.currentTimeMillis()-lastflag.get(player)) >= 200L) {
            lastflag.put(player, System.currentTimeMillis());
            Alert.alertStaff(player, ALERT_NAME, ALERT_DETAIL, false);
        }

    }

    private void startBot(Player player) {

        BukkitRunnable command = new BukkitRunnable() {
            int t = 0;
            @Override
            public void run() {
                // Counts ticks since the bot started; it drives both the rotation and the 200-tick
                // limit.
                t++;
                if(!(hasbot.contains(player))) {
                    this.cancel();
                } else {
                    // Circle the bot behind and above the player
                    Location location = player.getLocation();
                    // Yaw advances 10 degrees per tick, so the bot circles the player once every
                    // 36 ticks.
                    location.setYaw(location.getYaw() + t * 10);
                    // The horizontal direction is flipped and scaled to 2 to 3 blocks behind the
                    // rotated yaw, then lifted 1.75 to 2.25 blocks. The random parts change the
                    // offset every tick.
                    Vector vector = location.getDirection().setY(0).normalize().multiply(-2 - Math.random()).setY(1.75 + Math.random() / 2);
                    location.add(vector);
                    fakeplayer.get(player).setLocation(location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch());
                    // Health is set again each tick before the teleport packet is sent.
                    fakeplayer.get(player).setHealth(60F);
                    PlayerConnection connection = ((CraftPlayer) player).getHandle().playerConnection;
                    connection.sendPacket(new PacketPlayOutEntityTeleport(fakeplayer.get(player)));
                }

                // The bot keeps running while fewer than 200 ticks have passed, the player is not
                // flying, the bot is still marked and the player is online. If any of these fails,
                // the code below runs.
                if(t < 200 && !(player.isFlying()) && hasbot.contains(player) && player.isOnline()) { return; }
                // Instead of despawning the bot, the code teleports it to y = -1000, far out of
                // the player's sight.
                fakeplayer.get(player).setLocation(0, -1000, 0, 0, 0);
                PlayerConnection connection2 = ((CraftPlayer) player).getHandle().playerConnection;
                connection2.sendPacket(new PacketPlayOutEntityTeleport(fakeplayer.get(player)));
                hasbot.remove(player);
                this.cancel();
            }
        };
        // Starts after 1 tick and repeats every tick until cancelled.
        command.runTaskTimer(plugin, 1L, 1L);
    }

    /**
     * Base64-decodes the input and then XORs each character with the key's characters, repeating
     * the key from the start when it runs out.
     */
    private static String xorDecode(String encoded, String key) {
        byte[] decoded = Base64.getDecoder().decode(encoded.getBytes(StandardCharsets.UTF_8));
        encoded = new String(decoded, StandardCharsets.UTF_8);
        StringBuilder builder = new StringBuilder();
        char[] keyChars = key.toCharArray();
        int index = 0;
        for (char c : encoded.toCharArray()) {
            builder.append((char) (c ^ keyChars[index % keyChars.length]));
            index++;
        }
        return String.valueOf(builder);
    }

    /**
     * Decrypts Base64 input with a key built from a digest of the key text. Any exception is
     * printed, and null is returned.
     */
    private static String digestDecrypt(String encoded, String key) {
        try {
            SecretKeySpec keySpec = new SecretKeySpec(MessageDigest.getInstance("")
                    .digest(key.getBytes(StandardCharsets.UTF_8)), "");
            Cipher cipher = Cipher.getInstance("");
            cipher.init(Cipher.DECRYPT_MODE, keySpec);
            return new String(cipher.doFinal(Base64.getDecoder()
                    .decode(encoded.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        } catch (Exception exception) {
            exception.printStackTrace();
            return null;
        }
    }

    private static String desDecrypt(String encoded, String key) {
        try {
            // The digest is cut to its first 8 bytes, the key length DES expects.
            SecretKeySpec keySpec = new SecretKeySpec(Arrays.copyOf(MessageDigest.getInstance("")
                    .digest(key.getBytes(StandardCharsets.UTF_8)), 8), "DES");
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(Cipher.DECRYPT_MODE, keySpec);
            return new String(cipher.doFinal(Base64.getDecoder()
                    .decode(encoded.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        } catch (Exception exception) {
            exception.printStackTrace();
            return null;
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Removes every per-player entry. The bot's tick task then sees hasbot no longer holding
        // the player.
        Player player = event.getPlayer();
        hits.remove(player);
        lastflag.remove(player);
        lastcheck.remove(player);
        fakeplayer.remove(player);
        hasbot.remove(player);
    }
}
