// Part of the stand-in server (stubs/): NMS 1.8's PacketPlayInFlying, the client's movement packet, and its three kinds.
package net.minecraft.server.v1_8_R3;

public class PacketPlayInFlying extends standin.FlyingPacket {
    public static class PacketPlayInPosition extends PacketPlayInFlying {
        public PacketPlayInPosition() {
            hasPos = true;
        }
    }

    public static class PacketPlayInPositionLook extends PacketPlayInFlying {
        public PacketPlayInPositionLook() {
            hasPos = true;
            hasLook = true;
        }
    }

    public static class PacketPlayInLook extends PacketPlayInFlying {
        public PacketPlayInLook() {
            hasLook = true;
        }
    }
}
