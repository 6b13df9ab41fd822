// Part of the stand-in server (stubs/): NMS 1.12's PacketPlayInBlockPlace, a block place from the client; the connection only passes it along.
package net.minecraft.server.v1_12_R1;

public class PacketPlayInBlockPlace {
}
