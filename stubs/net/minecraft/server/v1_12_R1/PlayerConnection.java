// Part of the stand-in server (stubs/): NMS 1.12's PlayerConnection; standin.Connection applies the packets it receives.
package net.minecraft.server.v1_12_R1;

public class PlayerConnection extends standin.Connection {
    public NetworkManager networkManager;

    public PlayerConnection(standin.GamePlayer player) {
        super(player);
        networkManager = new NetworkManager(channel);
    }
}
