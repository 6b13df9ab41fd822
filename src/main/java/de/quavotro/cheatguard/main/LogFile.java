/*
 * Appends text lines to a separate file for each player under the plugin data folder. The static
 * initializer sets up indexes and then the folder name "logs" and the ".txt" suffix. Each write
 * call creates any missing folders, resolves <dataFolder>/logs/<playerName>.txt, creates the file
 * if needed and appends one line. The file field is reassigned on every call, so it only reflects
 * the most recent player written.
 */
package de.quavotro.cheatguard.main;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bukkit.entity.Player;

public class LogFile {
	
	private Main plugin;
	private File file;
	private static String[] strings;
	private static int[] indexes;
	
	public LogFile(Main plugin) {
		this.plugin = plugin;
	}
	
	/**
	 * For example, write(Steve, "x") adds the line "x" to logs/Steve.txt. Players with the same
	 * name share a file.
	 */
	public void write(Player p, String toAppend) {
		if(isFalse(this.plugin.getDataFolder().exists() ? 1 : 0)) {
			// mkdir creates only the data folder itself. The nested logs folder is created with
			// mkdirs below.
			this.plugin.getDataFolder().mkdir();
		}
		
		File logsFolder = new File((new StringBuilder()).append(this.plugin.getDataFolder()).append(File.separator).append(strings[indexes[0]]).toString());
		if(isFalse(logsFolder.exists() ? 1 : 0)) {
			logsFolder.mkdirs();
		}
		
		this.file = new File((new StringBuilder()).append(this.plugin.getDataFolder()).append(File.separator).append(strings[indexes[1]]).toString(), (new StringBuilder(p.getName())).append(strings[indexes[2]]).toString());
		if(isFalse(this.file.exists() ? 1 : 0)) {
			try {
				// A failure here is only printed. The FileWriter below still tries to open, and
				// may create, the file.
				this.file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		FileWriter writer = null;
		
		try {
			// indexes[1] is 1, so the second argument is true and the writer appends rather than
			// truncates. If it cannot be opened, the method returns without writing.
			writer = new FileWriter(this.file, indexes[1] != 0);
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		
		// PrintWriter does not throw IOException. Write errors after this point are not reported
		// here, and close also closes the underlying FileWriter.
		PrintWriter printWriter = new PrintWriter(writer);
		printWriter.println(toAppend);
		printWriter.flush();
		printWriter.close();
	}
	
	private static boolean isFalse(int i) {
		return i == 0;
	}
	
	// Base64-decodes the input and XORs it with the repeated key
	private static String decodeXor(String encoded, String keyText) {
		encoded = new String(Base64.getDecoder().decode(encoded.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
		StringBuilder result = new StringBuilder();
		char[] key = keyText.toCharArray();
		int k = indexes[0];
		char[] chars = encoded.toCharArray();
		int length = chars.length;
		
		for(int i = indexes[0]; lessThan(i, length); ++i) {
			char c = chars[i];
			result.append((char)(c ^ key[k % key.length]));
			++k;
		}
		
		return String.valueOf(result);
	}
	
	private static boolean lessThan(int a, int b) {
		return a < b;
	}
	
	private static void initStrings() {
		// indexes[3] is 3, which gives a three-slot array for the folder name, the path segment
		// and the suffix.
		strings = new String[indexes[3]];
		strings[indexes[0]] = "logs";
		strings[indexes[1]] = "logs";
		strings[indexes[2]] = ".txt";
	}
	
	private static String decryptCipher(String encoded, String keyText) {
		try {
			SecretKeySpec keySpec = new SecretKeySpec(MessageDigest.getInstance("").digest(keyText.getBytes(StandardCharsets.UTF_8)), "");
			Cipher cipher = Cipher.getInstance("");
			cipher.init(indexes[2], keySpec);
			return new String(cipher.doFinal(Base64.getDecoder().decode(encoded.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	private static String decryptDes(String encoded, String keyText) {
		try {
			SecretKeySpec keySpec = new SecretKeySpec(Arrays.copyOf(MessageDigest.getInstance("").digest(keyText.getBytes(StandardCharsets.UTF_8)), indexes[4]), "DES");
			Cipher cipher = Cipher.getInstance("DES");
			cipher.init(indexes[2], keySpec);
			return new String(cipher.doFinal(Base64.getDecoder().decode(encoded.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	private static void initIndexes() {
		indexes = new int[5];
		indexes[0] = 0;
		indexes[1] = 1;
		indexes[2] = 2;
		indexes[3] = 3;
		indexes[4] = 8;
	}
	
	static {
		initIndexes();
		initStrings();
	}
}
