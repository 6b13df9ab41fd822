// Part of the stand-in server (stubs/): NMS 1.8's PacketPlayOutUpdateAttributes, here an empty one, as the plugin sends it.
package net.minecraft.server.v1_8_R3;

public class PacketPlayOutUpdateAttributes implements Packet {
}
