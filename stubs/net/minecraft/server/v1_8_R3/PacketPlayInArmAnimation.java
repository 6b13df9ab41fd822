// Part of the stand-in server (stubs/): NMS 1.8's PacketPlayInArmAnimation, the client's arm swing.
package net.minecraft.server.v1_8_R3;

public class PacketPlayInArmAnimation extends standin.SwingPacket {
}
