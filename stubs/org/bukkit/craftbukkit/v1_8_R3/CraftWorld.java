// Part of the stand-in server (stubs/): CraftBukkit 1.8's CraftWorld, the stand-in's world on a 1.8.8 server.
package org.bukkit.craftbukkit.v1_8_R3;

import net.minecraft.server.v1_8_R3.WorldServer;

public class CraftWorld extends standin.GameWorld {
    private final WorldServer handle = new WorldServer();

    public WorldServer getHandle() {
        return handle;
    }
}
