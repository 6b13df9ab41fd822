// Part of the stand-in server (stubs/): the arrow entity of a bow shot, with its start and its velocity.
package standin;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.util.Vector;

public class Arrow implements Entity {
    private final int entityId;
    private final UUID uuid = UUID.randomUUID();
    private final Location location;
    private final Vector velocity;

    public Arrow(int entityId, Location location, Vector velocity) {
        this.entityId = entityId;
        this.location = location;
        this.velocity = velocity;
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
        return "Arrow";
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
    public Vector getVelocity() {
        return velocity.clone();
    }

    /**
     * Always false, and the location and velocity stay as built: unlike a Bukkit arrow, this one
     * never flies or lands.
     */
    @Override
    public boolean isOnGround() {
        return false;
    }
}
