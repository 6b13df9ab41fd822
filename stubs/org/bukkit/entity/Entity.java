// Part of the stand-in server (stubs/): Bukkit's Entity interface, implemented by standin.GamePlayer and standin.Arrow.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.util.Vector;

public interface Entity {
    int getEntityId();

    UUID getUniqueId();

    String getName();

    World getWorld();

    Location getLocation();

    Vector getVelocity();

    boolean isOnGround();
}
