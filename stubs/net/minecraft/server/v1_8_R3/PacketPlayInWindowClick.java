// Part of the stand-in server (stubs/): NMS 1.8's PacketPlayInWindowClick, a click in an inventory window from the client; the connection only passes it along.
package net.minecraft.server.v1_8_R3;

public class PacketPlayInWindowClick {
}
