// Part of the stand-in server (stubs/): NMS 1.8's PlayerInteractManager, which a plugin only passes to new EntityPlayers.
package net.minecraft.server.v1_8_R3;

public class PlayerInteractManager {
    public final WorldServer world;

    public PlayerInteractManager(WorldServer world) {
        this.world = world;
    }
}
