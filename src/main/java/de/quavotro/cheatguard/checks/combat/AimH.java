/*
 * Flags a player who snaps their aim sharply and then snaps back by about the same amount just
 * after hitting another player. Hits on player targets stamp lasthit, and onRotate watches yaw on
 * every move that changes it. Within 200 ms of a hit, a large jump in the yaw delta is remembered
 * in firstflag, and a following large jump of nearly equal size calls flagCheck. flagCheck adds
 * weighted violations and throttles alerts, and onQuit clears all per-player state.
 */
package de.quavotro.cheatguard.checks.combat;

import de.quavotro.cheatguard.main.Alert;
import de.quavotro.cheatguard.main.Main;
import de.quavotro.cheatguard.main.PacketUseEntityEvent;
import de.quavotro.cheatguard.main.Violations;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class AimH implements Listener {
   public HashMap<Player, Long> lasthit = new HashMap<>();
   public HashMap<Player, Double> lastpitch = new HashMap<>();
   public HashMap<Player, Double> lastyaw = new HashMap<>();
   public HashMap<Player, Long> lastflag = new HashMap<>();
   /**
    * Size of the yaw-delta jump that opened a snap, or 0 while none is pending.
    */
   public HashMap<Player, Double> firstflag = new HashMap<>();
   Main plugin;
   // Numeric constants and encrypted strings used by this check
   private static int[] constants;
   private static String[] strings;

   static {
      initConstants();
      initStrings();
   }

   public AimH(Main instance) {
      this.plugin = instance;
   }

   public void flagCheck(Player p) {
      Violations v = new Violations(this.plugin);
      // Violations use the weight from "aim.type-H.weight" on every call; alerts are limited to
      // one per 200 ms per player.
      v.addVL(p, strings[constants[0]], this.plugin.getConfig().getInt(strings[constants[1]]));
      this.lastflag.putIfAbsent(p, 0L);
      if (Math.abs(System.currentTimeMillis() - this.lastflag.get(p)) >= 200L) {
         this.lastflag.put(p, System.currentTimeMillis());
         Alert.alertStaff(p, strings[constants[2]], strings[constants[3]], constants[0] != 0);
      }

   }

   @EventHandler
   public void onHit(PacketUseEntityEvent e) {
      // Only hits on players open the window, unlike hits on other entities.
      if (e.getAttacked() instanceof Player) {
         this.lasthit.put(e.getAttacker(), System.currentTimeMillis());
      }

   }

   @EventHandler
   public void onRotate(PlayerMoveEvent e) {
      Player p = e.getPlayer();
      Location to = e.getTo();
      Location from = e.getFrom();
      // These deltas are not rounded, so comparisons use raw float differences.
      double deltapitch = Math.abs(to.getPitch() - from.getPitch()) % 180.0F;
      double deltayawt = Math.abs(to.getYaw() - from.getYaw()) % 180.0F;
      // Angle in radians between the old and new look directions, covering pitch and yaw together.
      double deltayawv = Math.abs(to.getDirection().angle(from.getDirection()));
      // Moves with no yaw change skip everything, including the update of lastyaw, so the next
      // delta is compared with the last nonzero one.
      if (deltayawt != 0.0D) {
         this.lastpitch.putIfAbsent(p, 0.0D);
         this.lastyaw.putIfAbsent(p, 0.0D);
         double deltayaw2 = Math.abs(this.lastyaw.get(p) - deltayawt);
         this.lasthit.putIfAbsent(p, 0L);
         if (System.currentTimeMillis() - this.lasthit.get(p) < 200L) {
            this.firstflag.putIfAbsent(p, 0.0D);
            // Example: previous delta 0, this delta 60, so deltayaw2 is 60; with an angle above
            // 0.5 the value 60 is stored.
            if (deltayawt > 50.0D && deltayaw2 > 50.0D && deltayawv > 0.5D) {
               this.firstflag.put(p, deltayaw2);
            } else if (deltayaw2 > 50.0D && this.firstflag.get(p) > 0.0D) {
               if (Math.abs(this.firstflag.get(p) - deltayaw2) < 7.0D) {
                  this.flagCheck(p);
               }

               this.firstflag.put(p, 0.0D);
            } else {
               // Any move in the window that neither opens nor closes a snap cancels a pending
               // one.
               this.firstflag.put(p, 0.0D);
            }
         }

         // Updated on every yaw-changing move, even outside the hit window, so deltayaw2 always
         // compares consecutive yaw changes.
         this.lastpitch.put(p, deltapitch);
         this.lastyaw.put(p, deltayawt);
      }
   }

   private static String decryptDes(String encoded, String key) {
      try {
         SecretKeySpec keySpec = new SecretKeySpec(Arrays.copyOf(MessageDigest.getInstance("").digest(key.getBytes(StandardCharsets.UTF_8)), constants[5]), "DES");
         Cipher cipher = Cipher.getInstance("DES");
         cipher.init(constants[2], keySpec);
         return new String(cipher.doFinal(Base64.getDecoder().decode(encoded.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
      } catch (Exception ex) {
         ex.printStackTrace();
         return null;
      }
   }

   private static void initConstants() {
      constants = new int[6];
      constants[0] = 0;
      constants[1] = 1;
      constants[2] = 2;
      constants[3] = 3;
      constants[4] = 4;
      constants[5] = 8;
   }

   private static String decryptXor(String encoded, String key) {
      encoded = new String(Base64.getDecoder().decode(encoded.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
      StringBuilder result = new StringBuilder();
      char[] keyChars = key.toCharArray();
      int keyIndex = constants[0];
      char[] chars = encoded.toCharArray();
      int length = chars.length;

      for(int i = constants[0]; i < length; ++i) {
         char c = chars[i];
         result.append((char)(c ^ keyChars[keyIndex % keyChars.length]));
         ++keyIndex;
      }

      return String.valueOf(result);
   }

   private static void initStrings() {
      strings = new String[constants[4]];
      strings[constants[0]] = "Aim";
      strings[constants[1]] = "aim.type-H.weight";
      strings[constants[2]] = "Aim";
      strings[constants[3]] = "H";
   }

   @EventHandler
   public void onQuit(PlayerQuitEvent event) {
      Player player = event.getPlayer();
      lasthit.remove(player);
      lastpitch.remove(player);
      lastyaw.remove(player);
      lastflag.remove(player);
      firstflag.remove(player);
   }
}
