// Part of the stand-in server (stubs/): NMS 1.12's PacketPlayInKeepAlive, a keep-alive answer from the client; the connection only passes it along.
package net.minecraft.server.v1_12_R1;

public class PacketPlayInKeepAlive {
}
