// Part of the stand-in server (stubs/): NMS 1.8's PacketPlayOutNamedEntitySpawn, which shows a player entity to a client.
package net.minecraft.server.v1_8_R3;

public class PacketPlayOutNamedEntitySpawn implements Packet {
    public final EntityPlayer entity;

    public PacketPlayOutNamedEntitySpawn(EntityPlayer entity) {
        this.entity = entity;
    }
}
