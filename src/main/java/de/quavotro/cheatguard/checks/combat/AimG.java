/*
 * Flags a player whose head rotation during combat follows patterns tested on the change in yaw
 * and pitch between consecutive moves. A hit packet stamps the attacker's time in lasthit, and
 * each move within 2500 ms of that stamp is scored by onRotate against the per-player deltas of
 * the previous move. Some patterns flag at once, while another fills the vl buffer, which flags
 * once it reaches 100 and decays on moves that match none. flagCheck adds weighted violations and
 * throttles staff alerts, and onQuit drops every per-player entry.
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

public class AimG implements Listener {
   Main plugin;
   public HashMap<Player, Double> lastpitch;
   public HashMap<Player, Double> lastyaw;
   /**
    * Per-player buffer raised by 30 on each buffered pattern match and lowered by 1 on
    * non-matching moves; legitstreak counts those decrements.
    */
   public HashMap<Player, Integer> vl;
   public HashMap<Player, Integer> legitstreak;
   public HashMap<Player, Long> lasthit;
   /**
    * Time of the last staff alert per player, used only to throttle alerts.
    */
   public HashMap<Player, Long> lastflag = new HashMap<>();
   // Numeric constants and encrypted strings used by this check
   private static int[] constants;
   private static String[] strings;

   static {
      initConstants();
      initStrings();
   }

   public AimG(Main instance) {
      this.lastpitch = new HashMap<>();
      this.lastyaw = new HashMap<>();
      this.vl = new HashMap<>();
      this.legitstreak = new HashMap<>();
      this.lasthit = new HashMap<>();
      this.plugin = instance;
   }

   /**
    * Adds violations under "Aim" with the weight read from the config key "aim.type-G.weight" on
    * every call, but alerts staff only when 200 ms have passed since the last alert; the final
    * alert argument is false because constants[0] is 0.
    */
   public void flagCheck(Player p) {
      Violations v = new Violations(this.plugin);
      v.addVL(p, strings[constants[0]], this.plugin.getConfig().getInt(strings[constants[2]]));
      this.lastflag.putIfAbsent(p, 0L);
      if (Math.abs(System.currentTimeMillis() - this.lastflag.get(p)) >= 200L) {
         this.lastflag.put(p, System.currentTimeMillis());
         Alert.alertStaff(p, strings[constants[4]], strings[constants[5]], constants[0] != 0);
      }

   }

   @EventHandler
   public void onHit(PacketUseEntityEvent e) {
      // Stamps the attacker whether or not the target is a player, opening the 2500 ms window that
      // onRotate checks.
      this.lasthit.put(e.getAttacker(), System.currentTimeMillis());
   }

   @EventHandler
   public void onRotate(PlayerMoveEvent e) {
      Player p = e.getPlayer();
      Location to = e.getTo();
      Location from = e.getFrom();
      // A player never seen hitting gets 0, so the elapsed time is huge and the move is ignored.
      this.lasthit.putIfAbsent(p, 0L);
      if (System.currentTimeMillis() - this.lasthit.get(p) <= 2500L) {
         this.vl.putIfAbsent(p, constants[0]);
         // The modulo folds yaw wrap-around, e.g. moving from 359 to 1 gives 358 % 180 = 178.
         double deltapitch = Math.abs(to.getPitch() - from.getPitch()) % 180.0F;
         double deltayawt = Math.abs(to.getYaw() - from.getYaw()) % 180.0F;
         // Rounding to two decimals, e.g. 2.347 becomes 2.35, keeps float noise out of the exact
         // comparisons below.
         deltapitch = Math.round(deltapitch * 100.0D) / 100.0D;
         deltayawt = Math.round(deltayawt * 100.0D) / 100.0D;
         this.lastpitch.putIfAbsent(p, 0.0D);
         this.lastyaw.putIfAbsent(p, 0.0D);
         // Second differences: how much this move's delta differs from the previous move's delta,
         // both rounded the same way.
         double deltapitch2 = Math.abs(this.lastpitch.get(p) - deltapitch);
         double deltayaw2 = Math.abs(this.lastyaw.get(p) - deltayawt);
         deltapitch2 = Math.round(deltapitch2 * 100.0D) / 100.0D;
         deltayaw2 = Math.round(deltayaw2 * 100.0D) / 100.0D;
         // Tiny but nonzero pitch change whose own change is also tiny, with yaw steps at least
         // three times larger than their variation.
         if (deltapitch <= 0.03D && deltayawt < 20.0D && deltayawt > deltayaw2 * 3.0D && deltayaw2 > 0.3D && deltapitch > 0.0D && deltapitch < deltapitch2 && deltapitch2 < 0.1D) {
            this.flagCheck(p);
         }

         if (deltayawt > 3.0D && deltapitch > 0.0010000000474974513D && deltapitch < 0.009399999864399433D && deltapitch2 > 1.0D) {
            this.flagCheck(p);
         }

         // Buffered pattern: four matches in a row give 30, 60, 90, 120, and the check at the end
         // flags on the fourth.
         if (deltayawt > deltayaw2 && deltayaw2 > 0.0D && deltayaw2 < 0.1D && deltapitch > 0.08D && deltayawt >= 2.0D) {
            this.vl.put(p, this.vl.get(p) + constants[1]);
         } else if (deltayawt > 2.5D && deltayawt < 50.0D && deltayawt > deltayaw2 && deltayaw2 > 0.0D && deltapitch > 0.0D && deltapitch < 0.02D && deltapitch2 > deltapitch * 2.0D) {
            this.flagCheck(p);
         } else if (this.vl.get(p) >= constants[2]) {
            this.vl.put(p, this.vl.get(p) - constants[2]);
            this.legitstreak.putIfAbsent(p, constants[0]);
            this.legitstreak.put(p, this.legitstreak.get(p) + constants[2]);
            if (this.legitstreak.get(p) >= constants[1]) {
               this.vl.put(p, constants[0]);
               this.legitstreak.put(p, constants[0]);
            }
         }

         // The buffer is not lowered here, so it keeps flagging on each in-window move until decay
         // brings it below 100.
         if (this.vl.get(p) >= constants[3]) {
            this.flagCheck(p);
         }

         // Stored only inside the hit window, so after a pause the first comparison uses deltas
         // from the previous fight.
         this.lastpitch.put(p, deltapitch);
         this.lastyaw.put(p, deltayawt);
      }
   }

   private static String decryptDes(String encoded, String key) {
      try {
         SecretKeySpec keySpec = new SecretKeySpec(Arrays.copyOf(MessageDigest.getInstance("").digest(key.getBytes(StandardCharsets.UTF_8)), constants[7]), "DES");
         Cipher cipher = Cipher.getInstance("DES");
         cipher.init(constants[4], keySpec);
         return new String(cipher.doFinal(Base64.getDecoder().decode(encoded.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
      } catch (Exception ex) {
         ex.printStackTrace();
         return null;
      }
   }

   private static void initConstants() {
      constants = new int[8];
      constants[0] = 0;
      constants[1] = 30;
      constants[2] = 1;
      constants[3] = 100;
      constants[4] = 2;
      constants[5] = 3;
      constants[6] = 4;
      constants[7] = 8;
   }

   private static String decryptCipher(String encoded, String key) {
      try {
         SecretKeySpec keySpec = new SecretKeySpec(MessageDigest.getInstance("").digest(key.getBytes(StandardCharsets.UTF_8)), "");
         Cipher cipher = Cipher.getInstance("");
         cipher.init(constants[4], keySpec);
         return new String(cipher.doFinal(Base64.getDecoder().decode(encoded.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
      } catch (Exception ex) {
         ex.printStackTrace();
         return null;
      }
   }

   private static void initStrings() {
      strings = new String[constants[6]];
      strings[constants[0]] = "Aim";
      strings[constants[2]] = "aim.type-G.weight";
      strings[constants[4]] = "Aim";
      strings[constants[5]] = "G";
   }

   @EventHandler
   public void onQuit(PlayerQuitEvent event) {
      Player player = event.getPlayer();
      lastpitch.remove(player);
      lastyaw.remove(player);
      vl.remove(player);
      legitstreak.remove(player);
      lasthit.remove(player);
      lastflag.remove(player);
   }
}
