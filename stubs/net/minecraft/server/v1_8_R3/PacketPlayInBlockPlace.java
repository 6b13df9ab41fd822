// Part of the stand-in server (stubs/): NMS 1.8's PacketPlayInBlockPlace, a block place from the client; the connection only passes it along.
package net.minecraft.server.v1_8_R3;

public class PacketPlayInBlockPlace {
}
