// Part of the stand-in server (stubs/): CraftBukkit 1.12's CraftPlayer, a player on a 1.12.2 server with its NMS EntityPlayer.
package org.bukkit.craftbukkit.v1_12_R1.entity;

import net.minecraft.server.v1_12_R1.EntityPlayer;
import net.minecraft.server.v1_12_R1.PlayerConnection;

public class CraftPlayer extends standin.GamePlayer {
    private final EntityPlayer handle = new EntityPlayer();

    public CraftPlayer(standin.Server server, String name, int entityId) {
        super(server, name, entityId);
        handle.playerConnection = new PlayerConnection(this);
    }

    public EntityPlayer getHandle() {
        return handle;
    }

    @Override
    protected standin.Connection connection() {
        return handle.playerConnection;
    }

    @Override
    protected void setPing(int ping) {
        handle.ping = ping;
    }
}
