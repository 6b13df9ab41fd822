/*
 * Flags players who seem to move across water as if walking on it, by scoring each move and
 * raising a violation once suspicious moves outweigh normal ones. For each move event, onMove
 * skips players who are exempt, then counts the move in the per-player failed or legit map.
 * flagCheck turns a run of failed moves into a weighted violation and a staff alert, throttled
 * through lastflag. The three maps are keyed by Player and shared across events, and onQuit
 * removes a leaving player's entries.
 */
package de.quavotro.cheatguard.checks.moving;

import de.quavotro.cheatguard.main.Alert;
import de.quavotro.cheatguard.main.Main;
import de.quavotro.cheatguard.main.Violations;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.potion.PotionEffectType;

public class JesusB implements Listener {
   private static String[] strings;
   /**
    * Per-player count of moves that looked like walking on water since the last reset.
    */
   public HashMap<Player, Integer> failed = new HashMap();
   /**
    * Per-player count of moves that passed, used as the counterweight to failed.
    */
   public HashMap<Player, Integer> legit = new HashMap();
   /**
    * Time in milliseconds of each player's last staff alert, starting at 0 so the first flag
    * always alerts.
    */
   public HashMap<Player, Long> lastflag = new HashMap();
   private final double THRESHOLD = 1.0D;

   static {
      initStrings();
   }

   // Fills the string table from its encoded form at class load
   private static void initStrings() {
      strings = new String[6];
      strings[0] = "1.8";
      strings[1] = "1.7";
      strings[2] = "Jesus";
      strings[3] = "jesus.type-B.weight";
      strings[4] = "Jesus";
      strings[5] = "B";
   }

   private static String decryptDes(String data, String key) {
      try {
         SecretKeySpec keySpec = new SecretKeySpec(Arrays.copyOf(MessageDigest.getInstance("")
               .digest(key.getBytes(StandardCharsets.UTF_8)), 8), "DES");
         Cipher cipher = Cipher.getInstance("DES");
         cipher.init(Cipher.DECRYPT_MODE, keySpec);
         return new String(cipher.doFinal(Base64.getDecoder()
               .decode(data.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
      } catch (Exception ex) {
         ex.printStackTrace();
         return null;
      }
   }

   private static String decryptXor(String data, String key) {
      data = new String(Base64.getDecoder().decode(data.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
      StringBuilder result = new StringBuilder();
      char[] keyChars = key.toCharArray();
      int keyIndex = 0;
      for (char c : data.toCharArray()) {
         result.append((char) (c ^ keyChars[keyIndex % keyChars.length]));
         keyIndex++;
      }
      return String.valueOf(result);
   }

   /**
    * Horizontal distance between the two locations, ignoring Y and rounded to two decimals; for
    * example, dx 0.3 and dz 0.4 give 0.5.
    */
   public double getDistance(Location loc1, Location loc2) {
      double x1 = loc1.getX();
      double z1 = loc1.getZ();
      double x2 = loc2.getX();
      double z2 = loc2.getZ();
      // Squaring and then taking the root turns each difference into its absolute value.
      double deltaZ = Math.sqrt(Math.pow(z1 - z2, 2.0D));
      double deltaX = Math.sqrt(Math.pow(x2 - x1, 2.0D));
      double distance = Math.sqrt(Math.pow(deltaZ, 2.0D) + Math.pow(deltaX, 2.0D));
      distance = (double)Math.round(distance * 100.0D) / 100.0D;
      return distance;
   }

   @EventHandler
   public void onMove(PlayerMoveEvent e) {
      final Player p = e.getPlayer();
      Location from = e.getFrom();
      Location to = e.getTo();
      if (!p.getGameMode().equals(GameMode.CREATIVE) && !p.getGameMode().equals(GameMode.SPECTATOR) && !p.isInsideVehicle()) {
         // Cobwebs at the feet, one block below or up to two above slow movement, so these moves
         // are skipped.
         if (from.getBlock().getType() != Material.WEB && from.getBlock().getRelative(0, -1, 0).getType() != Material.WEB && from.getBlock().getRelative(0, 1, 0).getType() != Material.WEB && from.getBlock().getRelative(0, 2, 0).getType() != Material.WEB) {
            if (from.getBlock().getType() != Material.LADDER && from.getBlock().getType() != Material.VINE) {
               // On server versions whose version string has neither "1.8" nor "1.7", a player
               // with levitation is exempt.
               if (!Bukkit.getBukkitVersion().contains(strings[0]) && !Bukkit.getBukkitVersion().contains(strings[1]) && p.hasPotionEffect(PotionEffectType.LEVITATION)) {
                  return;
               }

               // Skips the move when the block 1.1 above the feet is not air, or when the player
               // stands in a lily pad block.
               if (p.getLocation().add(0.0D, 1.1D, 0.0D).getBlock().getType() != Material.AIR || p.getLocation().getBlock().getType() == Material.WATER_LILY) {
                  return;
               }

               if (isNearLilypad(p.getLocation())) {
                  return;
               }

               // The player only counts as over water if every checked block at and below the feet is water
               boolean onlyWater = true;

               // Checks a 3x3 area at the feet (raised 0.1) and the layer below it, so any solid
               // block next to or under the player clears onlyWater.
               for(int x = -1; x <= 1; ++x) {
                  for(int z = -1; z <= 1; ++z) {
                     Material feetType = p.getLocation().add(0.0D, 0.1D, 0.0D).getBlock().getRelative(x, 0, z).getType();
                     if (feetType != Material.WATER && feetType != Material.STATIONARY_WATER) {
                        onlyWater = false;
                     }

                     Material belowType = p.getLocation().add(0.0D, 0.1D, 0.0D).getBlock().getRelative(x, -1, z).getType();
                     if (belowType != Material.WATER && belowType != Material.STATIONARY_WATER) {
                        onlyWater = false;
                     }
                  }
               }

               this.failed.putIfAbsent(p, 0);
               this.legit.putIfAbsent(p, 0);
               // A move fails only if it covers more than 0.1 horizontally, is entirely over
               // water, and changes height by less than 0.015; any other move counts as legit.
               if (compareDoubles(getDistance(from, to), 0.1D) > 0 && onlyWater && compareDoublesAscending(Math.abs(from.getY() - to.getY()), 0.015D) < 0) {
                  this.failed.put(p, this.failed.get(p) + 1);
               } else {
                  this.legit.put(p, this.legit.get(p) + 1);
               }

               // Ensures flagCheck finds a timestamp for this player.
               this.lastflag.putIfAbsent(p, 0L);
               // Flags when legit moves are at most equal to failed ones, with at least five
               // failures; for example, legit 4 and failed 5 gives 0.8 and flags, while legit 6
               // and failed 5 gives 1.2 and does not.
               if (compareDoublesAscending((double)this.legit.get(p) / this.failed.get(p), 1.0D) <= 0 && this.failed.get(p) >= 5) {
                  this.flagCheck(p);
                  this.legit.put(p, 0);
                  this.failed.put(p, 0);
               }

               // After 30 legit moves both counts reset, so scattered failures do not build up
               // across a long session.
               if (this.legit.get(p) >= 30) {
                  this.legit.put(p, 0);
                  this.failed.put(p, 0);
               }

            }
         }
      }
   }

   /**
    * Treats NaN as greater than b because both tests fail, so a NaN ratio never passes a <= 0
    * test.
    */
   private static int compareDoublesAscending(double a, double b) {
      return a < b ? -1 : (a == b ? 0 : 1);
   }

   /**
    * Unlike compareDoublesAscending, returns -1 when either value is NaN.
    */
   private static int compareDoubles(double a, double b) {
      return a > b ? 1 : (a == b ? 0 : -1);
   }

   private static int compareDoublesNatural(double a, double b) {
      return a < b ? -1 : (a == b ? 0 : 1);
   }

   private static int compareLongs(long a, long b) {
      return a < b ? -1 : (a == b ? 0 : 1);
   }

   /**
    * Returns true on the first lily pad found at any of nine horizontal offsets (-0.5, 0 and 0.5
    * on each axis) and three heights (level with the location, or just over 0.1 or 0.5 below it).
    */
   public static boolean isNearLilypad(Location loc) {
      double search = 0.5D;

      // Steps of 0.5 from -0.5 hit -0.5, 0.0 and 0.5 exactly, so each loop runs three times.
      for(double x = -search; compareDoublesNatural(x, search) <= 0; x += search) {
         for(double z = -search; compareDoublesNatural(z, search) <= 0; z += search) {
            if (loc.clone().add(x, -0.1001D, z).getBlock().getType() == Material.WATER_LILY) {
               return true;
            }

            if (loc.clone().add(x, -0.5001D, z).getBlock().getType() == Material.WATER_LILY) {
               return true;
            }

            if (loc.clone().add(x, 0.0D, z).getBlock().getType() == Material.WATER_LILY) {
               return true;
            }
         }
      }

      return false;
   }

   /**
    * The plugin provides the config and the Violations instance that flagCheck uses.
    */
   public JesusB(Main plugin) {
      this.plugin = plugin;
   }

   Main plugin;

   /**
    * Always adds the configured weight as violations, but alerts staff only if at least 100 ms
    * have passed since the last alert; lastflag changes only when an alert is sent.
    */
   public void flagCheck(Player p) {
      Violations vl = new Violations(this.plugin);
      vl.addVL(p, strings[2], this.plugin.getConfig().getInt(strings[3]));
      this.lastflag.putIfAbsent(p, 0L);
      if (compareLongs(Math.abs(System.currentTimeMillis() - this.lastflag.get(p)), 100L) >= 0) {
         this.lastflag.put(p, System.currentTimeMillis());
         Alert.alertStaff(p, strings[4], strings[5], false);
      }

   }

   @EventHandler
   public void onQuit(PlayerQuitEvent event) {
      Player player = event.getPlayer();
      // Clears the player's entries so the maps do not keep Player objects after the player
      // leaves.
      failed.remove(player);
      legit.remove(player);
      lastflag.remove(player);
   }
}
