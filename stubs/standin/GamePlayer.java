// Part of the stand-in server (stubs/): the player base class, holding all player state; each version's CraftPlayer extends it.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import io.netty.channel.embedded.EmbeddedChannel;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

public abstract class GamePlayer implements Player {
    final Server server;
    private final String name;
    private final int entityId;
    private final UUID uuid;
    Location location;
    Vector velocity = new Vector();
    boolean onGround = true;
    float fallDistance;
    GameMode gameMode = GameMode.SURVIVAL;
    boolean flying;
    boolean allowFlight;
    boolean sprinting;
    boolean sneaking;
    boolean blocking;
    boolean gliding;
    boolean vehicle;
    boolean sleeping;
    boolean op;
    boolean online = true;
    final Set<PotionEffectType> effects = EnumSet.noneOf(PotionEffectType.class);
    ItemStack item;

    // Joins at the world spawn, 0.5 64 0.5, on the ground; the UUID is the offline-mode one of the name.
    protected GamePlayer(Server server, String name, int entityId) {
        this.server = server;
        this.name = name;
        this.entityId = entityId;
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.location = new Location(server.world, 0.5, 64, 0.5);
    }

    protected abstract Connection connection();

    protected abstract void setPing(int ping);

    // The player's netty channel, whose last handler is packet_handler.
    public EmbeddedChannel channel() {
        return connection().channel;
    }

    @Override
    public int getEntityId() {
        return entityId;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public org.bukkit.Server getServer() {
        return server;
    }

    @Override
    public World getWorld() {
        return location.getWorld();
    }

    @Override
    public Location getLocation() {
        return location.clone();
    }

    @Override
    public Location getEyeLocation() {
        // A fixed 1.62 above the feet, unlike Bukkit, whose eye height drops while the player
        // sneaks.
        return getLocation().add(0, 1.62, 0);
    }

    @Override
    public Vector getVelocity() {
        return velocity.clone();
    }

    @Override
    public boolean isOnGround() {
        return onGround;
    }

    @Override
    public float getFallDistance() {
        return fallDistance;
    }

    @Override
    public GameMode getGameMode() {
        return gameMode;
    }

    @Override
    public boolean isFlying() {
        return flying;
    }

    @Override
    public boolean getAllowFlight() {
        return allowFlight;
    }

    @Override
    public boolean isSprinting() {
        return sprinting;
    }

    @Override
    public boolean isSneaking() {
        return sneaking;
    }

    @Override
    public boolean isBlocking() {
        return blocking;
    }

    @Override
    public boolean isGliding() {
        return gliding;
    }

    @Override
    public boolean isInsideVehicle() {
        return vehicle;
    }

    @Override
    public boolean isSleeping() {
        return sleeping;
    }

    @Override
    public boolean isDead() {
        // Always false in this stub, unlike Bukkit, where a player whose health reaches zero is
        // dead.
        return false;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public boolean isOp() {
        return op;
    }

    @Override
    public boolean hasPermission(String permission) {
        // Answers op for any node, unlike Bukkit, which also checks attachments and each
        // permission's default, so a non-op can hold default-true nodes.
        return op;
    }

    @Override
    public boolean hasPotionEffect(PotionEffectType type) {
        return effects.contains(type);
    }

    // Printed as "[name] message", one line per line, without the §x colour codes.
    @Override
    public void sendMessage(String message) {
        for (String line : message.split("\n", -1)) {
            server.print("[" + name + "] " + line.replaceAll("§.?", ""));
        }
    }

    @Override
    public boolean teleport(Location target) {
        // Fires no PlayerTeleportEvent and always succeeds, unlike Bukkit, where a cancelled
        // teleport event makes this return false.
        location = target.clone();
        server.print(String.format(Locale.ROOT, "* %s teleported to %.2f %.2f %.2f", name, target.getX(), target.getY(), target.getZ()));
        return true;
    }

    // Walks the line of sight from the eye in steps of 0.05 up to maxDistance: the first block that is not
    // transparent (null: only AIR is), else the last block reached.
    @Override
    public Block getTargetBlock(Set<Material> transparent, int maxDistance) {
        Location point = getEyeLocation();
        Vector step = point.getDirection().multiply(0.05);
        Block block = point.getBlock();
        for (double distance = 0; distance <= maxDistance; distance += 0.05, point.add(step)) {
            block = point.getBlock();
            if (transparent == null ? block.getType() != Material.AIR : !transparent.contains(block.getType())) {
                return block;
            }
        }
        return block;
    }

    @Override
    public String toString() {
        return "CraftPlayer{name=" + name + "}";
    }
}
