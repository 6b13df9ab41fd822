// Part of the stand-in server (stubs/): the fields of a client movement packet, shared by both versions' PacketPlayInFlying.
package standin;

public class FlyingPacket {
    protected double x;
    protected double y;
    protected double z;
    protected float yaw;
    protected float pitch;
    protected boolean onGround;
    protected boolean hasPos;
    protected boolean hasLook;
}
