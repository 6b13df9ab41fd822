/*
 * Runs the packet-level checks on a 1.12 server. When this listener is registered, each join makes
 * a fresh set of nine checks in the fields and puts a Netty handler named after the player into
 * his connection's pipeline, just before "packet_handler". That handler keeps its own copy of the
 * set and sends each incoming packet to the checks that want its type. A quit takes the handler
 * off on the channel's event loop and drops the player's violation levels and alert setting. The
 * static block fills the number table before the string table, because the string table's size is
 * read from it.
 */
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
import java.util.Map;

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
  /**
   * Holds the indexes, the string table size, the key length and the cipher mode used by the other
   * static members; it is filled in the static block.
   */
  private static int[] lookupInts;
  private static String[] lookupStrings;
  /**
   * These fields always hold the set made by the latest join; only the copy a handler takes when
   * it is built ties a set to one player.
   */
  TimerA timera;
  TimerB timerb;
  AimC aimc;
  AimK aimk;
  KillAuraK killaurak;
  KillAuraL killaural;
  KillAuraM killauram;
  Freecam freecam;
  AutoClickerC autoclickerc;
  
  /**
   * Base64-decodes the input and builds a DES key from a digest of the key text, cut to
   * lookupInts[2] = 8 bytes, which is the DES key length. It then runs the cipher and reads the
   * result as UTF-8. Any failure, such as bad Base64, a padding error or an unknown algorithm, is
   * printed and the method returns null.
   */
  private static String decryptDesBase64(String encoded, String key)
  {
    try
    {
      byte[] encryptedBytes = Base64.getDecoder().decode(encoded.getBytes(StandardCharsets.UTF_8));
      SecretKeySpec keySpec = new SecretKeySpec(Arrays.copyOf(MessageDigest.getInstance("").digest(key.getBytes(StandardCharsets.UTF_8)), lookupInts[2]), "DES");
      Cipher cipher = Cipher.getInstance("DES");
      // lookupInts[3] is 2, the value of Cipher.DECRYPT_MODE.
      cipher.init(lookupInts[3], keySpec);
      byte[] decryptedBytes = cipher.doFinal(encryptedBytes);
      return new String(decryptedBytes, StandardCharsets.UTF_8);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return null;
  }
  
  /**
   * Builds one handler per player; because the handler copies the check fields when it is created,
   * this must run after onJoin has set them.
   */
  private void injectPlayer(Player player)
  {
    ChannelDuplexHandler handler = new ChannelDuplexHandler()
    {
      // this player's own checks, made at his join: the next join makes new ones for the next player
      final TimerA timera = Packets_12.this.timera;
      final TimerB timerb = Packets_12.this.timerb;
      final AimC aimc = Packets_12.this.aimc;
      final AimK aimk = Packets_12.this.aimk;
      final KillAuraK killaurak = Packets_12.this.killaurak;
      final KillAuraL killaural = Packets_12.this.killaural;
      final KillAuraM killauram = Packets_12.this.killauram;
      final Freecam freecam = Packets_12.this.freecam;
      final AutoClickerC autoclickerc = Packets_12.this.autoclickerc;

      @Override
      public void channelRead(ChannelHandlerContext ctx, Object packet)
        throws Exception
      {
        // every flying packet goes to the timer, freecam and auto-clicker checks; the ones with a rotation also to the aim checks
        if ((packet instanceof PacketPlayInFlying)) {
          timera.onPacket(packet, player);
          timerb.onPacket(packet, player);
          freecam.onFlying(packet, player);
          autoclickerc.onFlying(player);
          // Only the Look and PositionLook subclasses carry a rotation, so position-only and bare
          // flying packets never reach the aim checks.
          if ((packet instanceof PacketPlayInFlying.PacketPlayInLook) || (packet instanceof PacketPlayInFlying.PacketPlayInPositionLook)) {
            aimc.onPacket(packet, player);
            aimk.onLookPacket(packet, player);
          }
          if ((packet instanceof PacketPlayInFlying.PacketPlayInPositionLook)) {
            // Plain Look packets are left out here; KillAuraM only counts packets that carry both
            // position and rotation.
            killauram.onLookPacket(player);
          }
        } else if ((packet instanceof PacketPlayInKeepAlive)) {
          freecam.onKeepAlive(packet, player);
        } else if ((packet instanceof PacketPlayInArmAnimation)) {
          autoclickerc.onArmAnimation(player);
          killaurak.onArmAnimation(player);
          killaural.onArmAnimationPacket(player);
        } else if ((packet instanceof PacketPlayInWindowClick)) {
          killaurak.onWindowClick(player);
        } else if ((packet instanceof PacketPlayInBlockPlace)) {
          killaural.onBlockPlace(player);
        }
        // Passing the packet on is what lets the server still handle it; the checks only watch,
        // and none of them can stop it.
        super.channelRead(ctx, packet);
      }
      
      // Outgoing packets pass through unchanged; no check sees them.
      @Override
      public void write(ChannelHandlerContext ctx, Object packet, ChannelPromise promise)
        throws Exception
      {
        super.write(ctx, packet, promise);
      }
    };
    // The cast to CraftPlayer is what reaches the server's own connection and its Netty channel;
    // it holds only for this server build.
    ChannelPipeline pipeline = ((CraftPlayer)player).getHandle().playerConnection.networkManager.channel.pipeline();
    // Placing the handler before "packet_handler" lets it see each decoded packet before the
    // server does. The player's name is the handler's key, which removePlayer uses later. Netty
    // refuses a name that is already in the pipeline.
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
    // his levels and his alert switch go with him: a player who joins again is another Player
    for (Map<Player, Integer> level : Violations.levels.values()) {
      level.remove(event.getPlayer());
    }
    Alert.showAlerts.remove(event.getPlayer());
  }
  
  @EventHandler
  public void onJoin(PlayerJoinEvent event)
  {
    // Every join replaces all nine fields, so the checks are never shared between players that
    // have handlers.
    this.timera = new TimerA(Main.Instance);
    this.timerb = new TimerB(Main.Instance);
    this.aimc = new AimC(Main.Instance);
    this.aimk = new AimK(Main.Instance);
    this.killaurak = new KillAuraK(Main.Instance);
    this.killaural = new KillAuraL(Main.Instance);
    this.killauram = new KillAuraM(Main.Instance);
    this.freecam = new Freecam(Main.Instance);
    this.autoclickerc = new AutoClickerC(Main.Instance);
    injectPlayer(event.getPlayer());
  }
  
  /**
   * Removes the handler by the player's name.
   */
  private void removePlayer(Player player)
  {
    final Channel channel = ((CraftPlayer)player).getHandle().playerConnection.networkManager.channel;
    // The removal runs on the channel's own event loop, so it never races with channelRead. An
    // error, such as a handler missing from the pipeline, ends up in the returned future and is
    // not thrown here.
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
    // Sized lookupInts[1] = 1, so the table holds only the handler name at index 0.
    lookupStrings = new String[lookupInts[1]];
    lookupStrings[lookupInts[0]] = "packet_handler";
  }
}
