// Part of the stand-in server (stubs/): NMS 1.8's PlayerConnection; standin.Connection applies the packets it receives and keeps those sent.
package net.minecraft.server.v1_8_R3;

public class PlayerConnection extends standin.Connection {
    public NetworkManager networkManager;

    public PlayerConnection(standin.GamePlayer player) {
        super(player);
        networkManager = new NetworkManager(channel);
    }

    public void sendPacket(Packet packet) {
        // Only stored; NMS writes it to the channel.
        sent.add(packet);
    }
}
