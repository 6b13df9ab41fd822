package de.quavotro.cheatguard.checks.interact;

import de.quavotro.cheatguard.features.Canceling;
import de.quavotro.cheatguard.main.Alert;
import de.quavotro.cheatguard.main.Main;
import de.quavotro.cheatguard.main.Violations;

import java.util.HashMap;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class NoFallB implements Listener {

	
	Main plugin;

	static {
		initIntConstants();
		initEncryptedStrings();
	}

	public NoFallB(Main plugin) {
		this.plugin = plugin;
	}
		
		public HashMap<Player, Integer> streak = new HashMap<>();
	
	public HashMap<Player, Boolean> lastOnGround = new HashMap<>();
	public HashMap<Player, Boolean> lastLastOnGround = new HashMap<>();
	
	public HashMap<Player, Long> lastflag = new HashMap<>();
	private static String[] encryptedStrings;
	private static int[] intConstants;
	
	public void flagCheck(Player p) {
	    
	    
	    if (plugin.getConfig().getBoolean(encryptedStrings[intConstants[0]])) {
	        Canceling.setBack(p);
	    } 
	    Violations vl = new Violations(plugin);
	    vl.addVL(p, encryptedStrings[intConstants[2]], plugin.getConfig().getInt(encryptedStrings[intConstants[3]]));
	    
	    
	    lastflag.putIfAbsent(p, 0L);
	    if (compareLongs(Math.abs(System.currentTimeMillis() - lastflag.get(p)), 100L) >= 0) {
	        lastflag.put(p, System.currentTimeMillis());
	        Alert.alertStaff(p, encryptedStrings[intConstants[4]], encryptedStrings[intConstants[5]], intConstants[0] != 0);
	    }
	       
	}
	private static int compareLongs(long x, long y) {
   return x < y ? -1 : (x == y)?0:1;
}
private static final int INTEGER_CONSTANTS_COUNT = 8;
private static final int INT_CONST_0 = 0;
private static final int INT_CONST_1 = 1;
private static final int INT_CONST_2 = 2;
private static final int INT_CONST_3 = 3;
private static final int INT_CONST_4 = 4;
private static final int INT_CONST_5 = 5;
private static final int INT_CONST_6 = 6;
private static final int INT_CONST_7 = 7;
private static void initIntConstants() {
intConstants = new int[INTEGER_CONSTANTS_COUNT];
intConstants[INT_CONST_0] = 0;
intConstants[INT_CONST_1] = -1;
intConstants[INT_CONST_2] = 1;
intConstants[INT_CONST_3] = 2;
intConstants[INT_CONST_4] = 3;
intConstants[INT_CONST_5] = 4;
intConstants[INT_CONST_6] = 5;
intConstants[INT_CONST_7] = 8;
}
private static boolean isSame(Object a, Object b) {
return a == b;
}
private static boolean notSame(Object a, Object b) {
return !(a == b);
}
private static final int STRING_CONSTANTS_COUNT = 5;
// Config keys and alert texts are stored encrypted and decrypted when the class loads
private static void initEncryptedStrings() {
   encryptedStrings = new String[STRING_CONSTANTS_COUNT];
   encryptedStrings[intConstants[INT_CONST_0]] = decryptBlowfish("tC73XK9S3Dvs5L8x/PdaGQ==", "QMUwU");
   encryptedStrings[intConstants[INT_CONST_2]] = decryptDes("9JiSKIfC7uE=", "xkKfy");
   encryptedStrings[intConstants[INT_CONST_3]] = decryptDes("uUbS3GiO0pld/KTPfNRQa0beHNJ+T+Ec", "zxQDP");
   encryptedStrings[intConstants[INT_CONST_4]] = decryptBlowfish("OazF1wmpoho=", "GwLiH");
   encryptedStrings[intConstants[INT_CONST_5]] = decryptBlowfish("OB/6VsMuTgo=", "AAzud");
}
private static String decryptBlowfish(String encryptedText, String password) {
   try {
      javax.crypto.spec.SecretKeySpec secretKey = new javax.crypto.spec.SecretKeySpec(java.security.MessageDigest.getInstance("MD5").digest(password.getBytes(java.nio.charset.StandardCharsets.UTF_8)), "Blowfish");
      
      javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("Blowfish");
      
      cipher.init(intConstants[INT_CONST_3], secretKey);
      byte[] decryptedBytes = cipher.doFinal(java.util.Base64.getDecoder().decode(encryptedText.getBytes(java.nio.charset.StandardCharsets.UTF_8)));
      return new String(decryptedBytes, java.nio.charset.StandardCharsets.UTF_8);
   } catch (Exception e) {
      e.printStackTrace();
      return null;
   }
}
private static String decryptDes(String ciphertext, String secretKey) {
   try {
      javax.crypto.spec.SecretKeySpec key = new javax.crypto.spec.SecretKeySpec(java.util.Arrays.copyOf(java.security.MessageDigest.getInstance("MD5").digest(secretKey.getBytes(java.nio.charset.StandardCharsets.UTF_8)), intConstants[INT_CONST_7]), "DES");
      javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("DES");
      cipher.init(javax.crypto.Cipher.DECRYPT_MODE, key);
      byte[] decrypted = cipher.doFinal(java.util.Base64.getDecoder().decode(ciphertext.getBytes(java.nio.charset.StandardCharsets.UTF_8)));
      return new String(decrypted, java.nio.charset.StandardCharsets.UTF_8);
   } catch (Exception e) {
      e.printStackTrace();
      return null;
   }
}
private static boolean isZero(int a) {
   return a == 0;
}
private static int compareDoubles(double x, double y) {
   return x < y ? -1 : (x == y)?0:1;
}
private static boolean isPositive(int a) {
   return a > 0;
}
private static boolean isAtLeast(int a, int b) {
   return a >= b;
}
private static boolean isNonZero(int a) {
   return a != 0;
}

     @EventHandler
  public void onFall(PlayerMoveEvent e) {
     Player p = e.getPlayer();
     Location from = e.getFrom();
     Location to = e.getTo();
     if (notSame(p.getGameMode(), GameMode.CREATIVE)) {
         if (!isSame(p.getGameMode(), GameMode.SPECTATOR)) {
             
             if (notSame(from.getBlock().getType(), Material.WEB) && notSame(from.getBlock().getRelative(intConstants[0], -1, 0).getType(), Material.WEB) && notSame(from.getBlock().getRelative(intConstants[0], intConstants[2], intConstants[0]).getType(), Material.WEB) && !isSame(from.getBlock().getRelative(intConstants[0], intConstants[3], intConstants[0]).getType(), Material.WEB)) {
                 
                 if (notSame(from.getBlock().getType(), Material.LADDER) && notSame(from.getBlock().getType(), Material.VINE) && notSame(from.getBlock().getType(), Material.WATER) && notSame(from.getBlock().getType(), Material.WATER) && !isSame(from.getBlock().getType(), Material.STATIONARY_WATER)) {
             boolean legacyOnGround = isNearGround(to);
             lastOnGround.putIfAbsent(p, intConstants[0] != 0);
             boolean wasOnGround = lastOnGround.get(p);
             lastOnGround.put(p, legacyOnGround);
             
             lastLastOnGround.putIfAbsent(p, intConstants[0] != 0);
             boolean wasOnGroundBefore = lastLastOnGround.get(p);
             lastLastOnGround.put(p, wasOnGround);

             
             streak.putIfAbsent(p, intConstants[0]);
             
             // Client claims to be on ground although no block was near for the last three moves
             if (isZero(legacyOnGround ? intConstants[2] : intConstants[0]) && isZero(wasOnGround ? intConstants[2] : intConstants[0]) && isZero(wasOnGroundBefore ? intConstants[2] : intConstants[0])) {
                 if (isNonZero(p.isOnGround() ? intConstants[2] : intConstants[0])) {
                  
                     streak.put(p, streak.get(p) + intConstants[2]);
                 } else {
                     
                     streak.put(p, intConstants[0]);
                 }
             } else {
                 streak.put(p, intConstants[0]);
             }

             if (isAtLeast(streak.get(p), 3))
                 flagCheck(p); 
          
         }
       }
     }
   } 
  }



  // Checks a 3x3 grid of points around the location for blocks just below it
  public boolean isNearGround(Location loc) {
      double expand = 0.3D;
      
      for (double x = -expand; !isPositive(compareDoubles(x, expand)); x += expand) {
          for (double z = -expand; !isPositive(compareDoubles(z, expand)); z += expand) {
              if (!isSame(loc.clone().add(x, -0.5001D, z).getBlock().getType(), Material.AIR) || 
                  notSame(loc.clone().add(x, -0.1D, z).getBlock().getType(), Material.AIR))
                  return intConstants[2] != 0; 
          } 
      } 
      return intConstants[0] != 0;
  }
	

	@EventHandler
	public void onQuit(PlayerQuitEvent event) {
		Player player = event.getPlayer();
		streak.remove(player);
		lastOnGround.remove(player);
		lastLastOnGround.remove(player);
		lastflag.remove(player);
	}
}
