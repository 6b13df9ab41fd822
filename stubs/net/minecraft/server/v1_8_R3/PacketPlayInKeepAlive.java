// Part of the stand-in server (stubs/): NMS 1.8's PacketPlayInKeepAlive, a keep-alive answer from the client; the connection only passes it along.
package net.minecraft.server.v1_8_R3;

public class PacketPlayInKeepAlive {
}
