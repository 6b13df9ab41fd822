// Part of the stand-in server (stubs/): NMS 1.8's NetworkManager, holding the player's netty channel.
package net.minecraft.server.v1_8_R3;

import io.netty.channel.Channel;

public class NetworkManager {
    public Channel channel;

    public NetworkManager(Channel channel) {
        this.channel = channel;
    }
}
