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

public class NoFallA implements Listener {
	private static int[] intConstants;
	public HashMap<Player, Integer> failed = new HashMap<>();
	
	public HashMap<Player, Integer> legit = new HashMap<>();
	
	
	public HashMap<Player, Long> lastflag = new HashMap<>();
	
	Main plugin;

	static {
		initIntConstants();
		initEncryptedStrings();
	}

	public NoFallA(Main plugin) {
		this.plugin = plugin;
	}
	private static String[] encryptedStrings;
public void flagCheck(Player p) {

    
    if (plugin.getConfig().getBoolean(encryptedStrings[intConstants[0]])) {
        Canceling.setBack(p);
    } 
    Violations vl = new Violations(plugin);
    vl.addVL(p, encryptedStrings[intConstants[2]], plugin.getConfig().getInt(encryptedStrings[intConstants[3]]));
    
    
    lastflag.putIfAbsent(p, 0L);
    if (compareLongs(Math.abs(System.currentTimeMillis() - lastflag.get(p)), 100L) >= 0) {
        lastflag.put(p, System.currentTimeMillis());
        Alert.alertStaff(p, encryptedStrings[intConstants[6]], encryptedStrings[intConstants[7]], intConstants[0] != 0);
    }
       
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
                        
                        
                        failed.putIfAbsent(p, intConstants[0]);
                        legit.putIfAbsent(p, intConstants[0]);
                        
                        if (isZero(p.isOnGround() ? intConstants[2] : intConstants[0]) && isZero(p.isFlying() ? intConstants[2] : intConstants[0]) && isZero(p.isInsideVehicle() ? intConstants[2] : intConstants[0])) {
                         
                        	// Falling by at least half a block without any fall distance being counted
                        	if (isZero(compareDoublesReversed(p.getFallDistance(), 0.0D)) && isPositive(compareDoublesReversed(from.getY(), to.getY())) && isNonNegative(compareDoublesReversed(Math.abs(from.getY() - to.getY()), 0.5D))) {
                        		
                                failed.put(p, failed.get(p) + intConstants[2]);

                            } else {
                            
                        	legit.put(p, legit.get(p) + intConstants[2]);
                            
                            }
                        }

                        

                        if (isNotPositive(compareDoubles((double)legit.get(p) / (double)failed.get(p), 1.5D)) && isAtLeast(failed.get(p), intConstants[4])) {
                         
                        	flagCheck(p);
                        	legit.put(p, intConstants[0]);
                             
                             failed.put(p, intConstants[0]);
                        	
                        }
                        
                                if (isAtLeast(legit.get(p), intConstants[5])) {
                               legit.put(p, intConstants[0]);
                                
                                failed.put(p, intConstants[0]);
                        }
                 
                    }
                }
            }
        }
  }
private static int compareLongs(long x, long y) {
   return x < y ? -1 : (x == y)?0:1;
}
private static int compareDoubles(double x, double y) {
   return x < y ? -1 : (x == y)?0:1;
}
private static int compareDoublesReversed(double x, double y) {
   return x > y ? 1 : (x == y)?0:-1;
}
private static boolean isAtLeast(int a, int b) {
   return a >= b;
}
private static boolean isNotPositive(int a) {
   return a <= 0;
}
private static boolean isPositive(int a) {
   return a > 0;
}
private static boolean isNonNegative(int a) {
   return a >= 0;
}
private static boolean isZero(int a) {
   return a == 0;
}
private static final int INTEGER_CONSTANTS_COUNT = 9;
private static final int INT_CONST_0 = 0;
private static final int INT_CONST_1 = 1;
private static final int INT_CONST_2 = 2;
private static final int INT_CONST_3 = 3;
private static final int INT_CONST_4 = 4;
private static final int INT_CONST_5 = 5;
private static final int INT_CONST_6 = 6;
private static final int INT_CONST_7 = 7;
private static final int INT_CONST_8 = 8;
private static void initIntConstants() {
intConstants = new int[INTEGER_CONSTANTS_COUNT];
intConstants[INT_CONST_0] = 0;
intConstants[INT_CONST_1] = -1;
intConstants[INT_CONST_2] = 1;
intConstants[INT_CONST_3] = 2;
intConstants[INT_CONST_4] = 5;
intConstants[INT_CONST_5] = 20;
intConstants[INT_CONST_6] = 3;
intConstants[INT_CONST_7] = 4;
intConstants[INT_CONST_8] = 8;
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
   encryptedStrings[intConstants[INT_CONST_0]] = decryptBlowfish("gh5BoG7p9X0FBUyO1gcxYA==", "pByMR");
   encryptedStrings[intConstants[INT_CONST_2]] = decryptBlowfish("C/bt4gVHeKQ=", "GfbtS");
   encryptedStrings[intConstants[INT_CONST_3]] = decryptBlowfish("BsulTpX5TACBhy+DL29LpAyObmJaJjTA", "hKjPv");
   encryptedStrings[intConstants[INT_CONST_6]] = decryptDes("O0Eopb5iPZ4=", "XxaRD");
   encryptedStrings[intConstants[INT_CONST_7]] = decryptBlowfish("eyi3H6/8RRg=", "yrEPm");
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
      javax.crypto.spec.SecretKeySpec key = new javax.crypto.spec.SecretKeySpec(java.util.Arrays.copyOf(java.security.MessageDigest.getInstance("MD5").digest(secretKey.getBytes(java.nio.charset.StandardCharsets.UTF_8)), intConstants[INT_CONST_8]), "DES");
      javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("DES");
      cipher.init(javax.crypto.Cipher.DECRYPT_MODE, key);
      byte[] decrypted = cipher.doFinal(java.util.Base64.getDecoder().decode(ciphertext.getBytes(java.nio.charset.StandardCharsets.UTF_8)));
      return new String(decrypted, java.nio.charset.StandardCharsets.UTF_8);
   } catch (Exception e) {
      e.printStackTrace();
      return null;
   }
}

	@EventHandler
	public void onQuit(PlayerQuitEvent event) {
		Player player = event.getPlayer();
		failed.remove(player);
		legit.remove(player);
		lastflag.remove(player);
	}
}
