// Part of the stand-in server (stubs/): NMS 1.8's PacketPlayOutEntityTeleport, an entity's new position as the client is told it.
package net.minecraft.server.v1_8_R3;

public class PacketPlayOutEntityTeleport implements Packet {
    public final EntityPlayer entity;
    public final double x;
    public final double y;
    public final double z;

    public PacketPlayOutEntityTeleport(EntityPlayer entity) {
        this.entity = entity;
        // Doubles here; 1.8 NMS stores them times 32 as ints.
        x = entity.locX;
        y = entity.locY;
        z = entity.locZ;
    }
}
