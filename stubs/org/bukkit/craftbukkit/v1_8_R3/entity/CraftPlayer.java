// Part of the stand-in server (stubs/): CraftBukkit 1.8's CraftPlayer, a player on a 1.8.8 server with its NMS EntityPlayer.
package org.bukkit.craftbukkit.v1_8_R3.entity;

import com.mojang.authlib.GameProfile;
import net.minecraft.server.v1_8_R3.EntityPlayer;
import net.minecraft.server.v1_8_R3.PlayerConnection;
import net.minecraft.server.v1_8_R3.PlayerInteractManager;
import org.bukkit.craftbukkit.v1_8_R3.CraftServer;
import org.bukkit.craftbukkit.v1_8_R3.CraftWorld;

public class CraftPlayer extends standin.GamePlayer {
    private final EntityPlayer handle;

    /**
     * Builds its own EntityPlayer from the name, unlike CraftBukkit, whose CraftPlayer wraps an
     * existing EntityPlayer.
     */
    public CraftPlayer(CraftServer server, String name, int entityId) {
        super(server, name, entityId);
        CraftWorld world = (CraftWorld) getWorld();
        handle = new EntityPlayer(server.getServer(), world.getHandle(), new GameProfile(getUniqueId(), name), new PlayerInteractManager(world.getHandle()));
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
