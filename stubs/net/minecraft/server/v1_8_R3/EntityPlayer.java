// Part of the stand-in server (stubs/): NMS 1.8's EntityPlayer, the server side of a player (or of a plugin's fake player).
package net.minecraft.server.v1_8_R3;

import com.mojang.authlib.GameProfile;

public class EntityPlayer {
    public int ping;
    public PlayerConnection playerConnection;
    public double locX;
    public double locY;
    public double locZ;
    public float yaw;
    public float pitch;
    public boolean invisible;
    public float health = 20;
    public final GameProfile profile;

    public EntityPlayer(MinecraftServer server, WorldServer world, GameProfile profile, PlayerInteractManager manager) {
        this.profile = profile;
    }

    public void setInvisible(boolean invisible) {
        this.invisible = invisible;
    }

    public void setLocation(double x, double y, double z, float yaw, float pitch) {
        locX = x;
        locY = y;
        locZ = z;
        this.yaw = yaw;
        this.pitch = pitch;
    }

    public void setHealth(float health) {
        this.health = health;
    }
}
