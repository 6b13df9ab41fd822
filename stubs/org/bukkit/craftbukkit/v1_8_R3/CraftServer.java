// Part of the stand-in server (stubs/): CraftBukkit 1.8's CraftServer, the stand-in running as a 1.8.8 server.
package org.bukkit.craftbukkit.v1_8_R3;

import java.io.File;

import net.minecraft.server.v1_8_R3.MinecraftServer;
import org.bukkit.craftbukkit.v1_8_R3.entity.CraftPlayer;

public class CraftServer extends standin.Server {
    private final MinecraftServer console = new MinecraftServer();

    public CraftServer(File root) {
        super("1.8.8", root, new CraftWorld());
    }

    public MinecraftServer getServer() {
        return console;
    }

    @Override
    protected standin.GamePlayer newPlayer(String name, int entityId) {
        return new CraftPlayer(this, name, entityId);
    }
}
