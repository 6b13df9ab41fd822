// Part of the stand-in server (stubs/): NMS 1.12's EntityPlayer, the server side of a player: its ping and its connection.
package net.minecraft.server.v1_12_R1;

public class EntityPlayer {
    public int ping;
    public PlayerConnection playerConnection;
}
