// Part of the stand-in server (stubs/): NMS 1.8's MinecraftServer, which a plugin only passes to new EntityPlayers.
package net.minecraft.server.v1_8_R3;

public class MinecraftServer {
}
