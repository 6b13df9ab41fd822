// Part of the stand-in server (stubs/): NMS 1.8's Packet, the type of what the server sends to a client.
package net.minecraft.server.v1_8_R3;

public interface Packet {
}
