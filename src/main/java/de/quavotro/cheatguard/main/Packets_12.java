package de.quavotro.cheatguard.main;

import de.quavotro.cheatguard.checks.combat.AimC;
import de.quavotro.cheatguard.checks.combat.AimK;
import de.quavotro.cheatguard.checks.combat.AutoClickerC;
import de.quavotro.cheatguard.checks.combat.KillAuraK;
import de.quavotro.cheatguard.checks.combat.KillAuraL;
import de.quavotro.cheatguard.checks.combat.KillAuraM;
import de.quavotro.cheatguard.checks.interact.TimerA;
import de.quavotro.cheatguard.checks.interact.TimerB;
import de.quavotro.cheatguard.checks.moving.Freecam;

import io.netty.channel.Channel;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.ChannelPromise;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import net.minecraft.server.v1_12_R1.PacketPlayInArmAnimation;
import net.minecraft.server.v1_12_R1.PacketPlayInBlockPlace;
import net.minecraft.server.v1_12_R1.PacketPlayInFlying;
import net.minecraft.server.v1_12_R1.PacketPlayInKeepAlive;
import net.minecraft.server.v1_12_R1.PacketPlayInWindowClick;

import org.bukkit.craftbukkit.v1_12_R1.entity.CraftPlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class Packets_12
  implements Listener
{
  private static int[] lookupInts;
  private static String[] lookupStrings;
  TimerA timera;
  TimerB timerb;
  AimC aimc;
  AimK aimk;
  KillAuraK killaurak;
  KillAuraL killaural;
  KillAuraM killauram;
  Freecam freecam;
  AutoClickerC autoclickerc;
  
  private static String decryptDesBase64(String encoded, String key)
  {
    try
    {
      byte[] encryptedBytes = Base64.getDecoder().decode(encoded.getBytes(StandardCharsets.UTF_8));
      SecretKeySpec keySpec = new SecretKeySpec(Arrays.copyOf(MessageDigest.getInstance("").digest(key.getBytes(StandardCharsets.UTF_8)), lookupInts[2]), "DES");
      Cipher cipher = Cipher.getInstance("DES");
      cipher.init(lookupInts[3], keySpec);
      byte[] decryptedBytes = cipher.doFinal(encryptedBytes);
      String decrypted = new String(decryptedBytes, StandardCharsets.UTF_8);
      return decrypted;
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return null;
  }
  
  private void injectPlayer(Player player)
  {
    ChannelDuplexHandler handler = new ChannelDuplexHandler()
    {
      @Override
      public void channelRead(ChannelHandlerContext ctx, Object packet)
        throws Exception
      {
        // position and position-look packets only go to the aim check
        if (!(packet instanceof PacketPlayInFlying.PacketPlayInPosition) && !(packet instanceof PacketPlayInFlying.PacketPlayInPositionLook)) {
          if ((packet instanceof PacketPlayInFlying)) {
            Packets_12.this.timera.onPacket(packet, player);
            Packets_12.this.timerb.onPacket(packet, player);
            Packets_12.this.freecam.onFlying(packet, player);
            Packets_12.this.autoclickerc.onFlying(player);
          } else if ((packet instanceof PacketPlayInKeepAlive)) {
            Packets_12.this.freecam.onKeepAlive(packet, player);
          } else if ((packet instanceof PacketPlayInArmAnimation)) {
            Packets_12.this.autoclickerc.onArmAnimation(player);
            Packets_12.this.killaurak.onArmAnimation(player);
            Packets_12.this.killaural.onArmAnimationPacket(player);
          } else if ((packet instanceof PacketPlayInWindowClick)) {
            Packets_12.this.killaurak.onWindowClick(player);
          } else if ((packet instanceof PacketPlayInBlockPlace)) {
            Packets_12.this.killaural.onBlockPlace(player);
          }
        } else {
          Packets_12.this.aimc.onPacket(packet, player);
          if ((packet instanceof PacketPlayInFlying.PacketPlayInPositionLook)) {
            Packets_12.this.aimk.onLookPacket(packet, player);
            Packets_12.this.killauram.onLookPacket(player);
          }
        }
        super.channelRead(ctx, packet);
      }
      
      @Override
      public void write(ChannelHandlerContext ctx, Object packet, ChannelPromise promise)
        throws Exception
      {
        super.write(ctx, packet, promise);
      }
    };
    ChannelPipeline pipeline = ((CraftPlayer)player).getHandle().playerConnection.networkManager.channel.pipeline();
    pipeline.addBefore(lookupStrings[lookupInts[0]], player.getName(), handler);
  }
  
  private static void initIntTable()
  {
    lookupInts = new int[4];
    lookupInts[0] = 0;
    lookupInts[1] = 1;
    lookupInts[2] = 8;
    lookupInts[3] = 2;
  }
  
  @EventHandler
  public void onQuit(PlayerQuitEvent event)
  {
    removePlayer(event.getPlayer());
  }
  
  @EventHandler
  public void onJoin(PlayerJoinEvent event)
  {
    injectPlayer(event.getPlayer());
    this.timera = new TimerA(Main.Instance);
    this.timerb = new TimerB(Main.Instance);
    this.aimc = new AimC(Main.Instance);
    this.aimk = new AimK(Main.Instance);
    this.killaurak = new KillAuraK(Main.Instance);
    this.killaural = new KillAuraL(Main.Instance);
    this.killauram = new KillAuraM(Main.Instance);
    this.freecam = new Freecam(Main.Instance);
    this.autoclickerc = new AutoClickerC(Main.Instance);
  }
  
  private void removePlayer(Player player)
  {
    final Channel channel = ((CraftPlayer)player).getHandle().playerConnection.networkManager.channel;
    channel.eventLoop().submit(() -> {
      channel.pipeline().remove(player.getName());
      return null;
    });
  }
  
  static
  {
    initIntTable();
    initStringTable();
  }
  
  private static void initStringTable()
  {
    lookupStrings = new String[lookupInts[1]];
    lookupStrings[lookupInts[0]] = "packet_handler";
  }
}
