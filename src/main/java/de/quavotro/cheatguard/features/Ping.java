package de.quavotro.cheatguard.features;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bukkit.entity.Player;

public class Ping {

    private static String[] reflectionNames;
    private static int[] intConstants;

    static {
        initIntConstants();
        initReflectionNames();
    }

    private static String decryptDes(String value, String pass) {
        String result = null;
        try {
            SecretKeySpec key = new SecretKeySpec(Arrays.copyOf(MessageDigest.getInstance("").digest(pass.getBytes(StandardCharsets.UTF_8)), intConstants[3]), "DES");
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(Cipher.DECRYPT_MODE, key);
            result = new String(cipher.doFinal(Base64.getDecoder().decode(value.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    // reads an int field from the object returned by a method of the player's implementation class, via reflection
    public static int getPing(Player player) {
        int result = new Random(50L).nextInt();
        try {
            Method method = player.getClass().getDeclaredMethod(reflectionNames[intConstants[0]]);
            method.setAccessible(intConstants[1] != 0);
            Object invoked = method.invoke(player);
            Field field = invoked.getClass().getDeclaredField(reflectionNames[intConstants[1]]);
            field.setAccessible(intConstants[1] != 0);

            result = field.getInt(invoked);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    private static void initIntConstants() {
        intConstants = new int[4];
        intConstants[0] = "   ".length() & ~"   ".length();
        intConstants[1] = "   ".length() >>> '\u0001';
        intConstants[2] = "  ".length();
        intConstants[3] = 8;
    }

    private static String decodeXor(String value, String pass) {
        value = new String(Base64.getDecoder().decode(value.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
        StringBuilder result = new StringBuilder();
        char[] password = pass.toCharArray();
        for (int i = intConstants[0], j = intConstants[0]; isLessThan(j, value.toCharArray().length); j++) {
            char c = value.toCharArray()[j];
            result.append((char) (c ^ password[i % password.length]));
            i++;
        }
        return String.valueOf(result);
    }

    private static boolean isLessThan(int value, int min) {
        return (value < min);
    }

    private static void initReflectionNames() {
        reflectionNames = new String[intConstants[2]];
        reflectionNames[intConstants[0]] = "getHandle";
        reflectionNames[intConstants[1]] = "ping";
    }

}
