// Part of the stand-in server (stubs/): a player's connection, shared by both versions' PlayerConnection: the netty channel and the packets' effects.
package standin;

import java.util.ArrayList;
import java.util.List;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.embedded.EmbeddedChannel;
import org.bukkit.Location;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.inventory.EquipmentSlot;

public abstract class Connection {
    protected final GamePlayer player;
    protected final EmbeddedChannel channel;
    protected final List<Object> sent = new ArrayList<>();

    // A real EmbeddedChannel whose last handler, "packet_handler" as on a real server, hands every inbound packet to apply().
    protected Connection(GamePlayer player) {
        this.player = player;
        channel = new EmbeddedChannel(new ChannelInitializer<Channel>() {
            @Override
            protected void initChannel(Channel ch) {
                ch.pipeline().addLast("packet_handler", new ChannelInboundHandlerAdapter() {
                    @Override
                    public void channelRead(ChannelHandlerContext ctx, Object packet) {
                        apply(packet);
                    }

                    @Override
                    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
                        player.server.report("Exception in the packet path of " + player.getName(), cause);
                    }
                });
            }
        });
        channel.pipeline().removeLast(); // netty's collector of unread messages, which EmbeddedChannel puts after the handlers
    }

    // A movement packet fires PlayerMoveEvent if it carries a position or a look, then moves the player, as CraftBukkit does
    // (the event's from/to are copies, since listeners change them); a swing is a left click in the air.
    void apply(Object packet) {
        if (packet instanceof FlyingPacket) {
            FlyingPacket flying = (FlyingPacket) packet;
            Location from = player.location.clone();
            Location to = from.clone();
            if (flying.hasPos) {
                to.setX(flying.x);
                to.setY(flying.y);
                to.setZ(flying.z);
            }
            if (flying.hasLook) {
                to.setYaw(flying.yaw);
                to.setPitch(flying.pitch);
            }
            // Fires on every position or look packet; CraftBukkit skips moves under its distance
            // and angle thresholds and acts on a cancelled or changed event, which this does not.
            if (flying.hasPos || flying.hasLook) {
                player.server.events.callEvent(new PlayerMoveEvent(player, from.clone(), to.clone()));
            }
            player.location = to;
            player.velocity = to.toVector().subtract(from.toVector());
            player.fallDistance = flying.onGround ? 0 : player.fallDistance + (float) Math.max(0, from.getY() - to.getY());
            player.onGround = flying.onGround;
        } else if (packet instanceof SwingPacket) {
            player.server.events.callEvent(new PlayerInteractEvent(player, Action.LEFT_CLICK_AIR, player.item, null, EquipmentSlot.HAND));
        }
    }
}
