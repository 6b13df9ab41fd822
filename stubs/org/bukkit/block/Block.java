// Part of the stand-in server (stubs/): Bukkit's Block interface, implemented by standin.GameBlock.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;

public interface Block {
    Material getType();

    Block getRelative(int dx, int dy, int dz);

    Block getRelative(BlockFace face);

    Location getLocation();

    int getX();

    int getY();

    int getZ();
}
