// Part of the stand-in server (stubs/): NMS 1.12's PacketPlayInArmAnimation, the client's arm swing.
package net.minecraft.server.v1_12_R1;

public class PacketPlayInArmAnimation extends standin.SwingPacket {
}
