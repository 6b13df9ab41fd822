// Part of the stand-in server (stubs/): the arm swing packet, shared by both versions' PacketPlayInArmAnimation.
package standin;

public class SwingPacket {
}
