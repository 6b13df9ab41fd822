// Part of the stand-in server (stubs/): Bukkit's EntityShootBowEvent, a bow shot with its force and its arrow.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class EntityShootBowEvent extends Event {
    private static final HandlerList handlers = new HandlerList();
    private final Entity entity;
    private final Entity projectile;
    private final float force;

    public EntityShootBowEvent(Entity entity, Entity projectile, float force) {
        this.entity = entity;
        this.projectile = projectile;
        this.force = force;
    }

    public Entity getEntity() {
        return entity;
    }

    public Entity getProjectile() {
        return projectile;
    }

    public float getForce() {
        return force;
    }

    @Override
    public HandlerList getHandlers() {
        return handlers;
    }
}
