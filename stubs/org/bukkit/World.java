// Part of the stand-in server (stubs/): Bukkit's World interface, implemented by standin.GameWorld.
package org.bukkit;

import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;

public interface World {
    List<Entity> getEntities();

    Block getBlockAt(int x, int y, int z);
}
