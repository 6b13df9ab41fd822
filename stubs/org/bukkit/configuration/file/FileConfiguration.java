// Part of the stand-in server (stubs/): Bukkit's FileConfiguration, a YAML file read with SnakeYAML, dotted paths, defaults.
package org.bukkit.configuration.file;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.yaml.snakeyaml.Yaml;

public class FileConfiguration {
    private static final Map<String, Object> PARSED = new HashMap<>();
    private final Map<?, ?> values;
    private final Map<?, ?> defaults;

    private FileConfiguration(Map<?, ?> values, Map<?, ?> defaults) {
        this.values = values;
        this.defaults = defaults;
    }

    // The file's values (none when it is missing or broken: that is printed) over the defaults read from the stream (none when it is null).
    public static FileConfiguration load(File file, InputStream defaults) {
        Map<?, ?> values = Collections.emptyMap();
        try (InputStream in = file.exists() ? new FileInputStream(file) : null) {
            values = read(in);
        } catch (IOException | RuntimeException e) {
            ((standin.Server) Bukkit.getServer()).report("Cannot load " + file, e);
        }
        try (InputStream def = defaults) {
            return new FileConfiguration(values, read(def));
        } catch (IOException e) {
            throw new RuntimeException("Cannot read the default config.yml", e);
        }
    }

    // Each distinct text is parsed once per JVM (SnakeYAML takes milliseconds, which timing checks notice); nothing changes the maps.
    private static Map<?, ?> read(InputStream in) throws IOException {
        if (in == null) {
            return Collections.emptyMap();
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
            bytes.write(buffer, 0, n);
        }
        String text = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        Object root = PARSED.containsKey(text) ? PARSED.get(text) : new Yaml().load(text);
        PARSED.put(text, root);
        // A top level that is not a map gives no values here and prints nothing; Bukkit reports it
        // as a load error.
        return root instanceof Map ? (Map<?, ?>) root : Collections.emptyMap();
    }

    public int getInt(String path) {
        Object value = get(path, Number.class);
        return value == null ? 0 : ((Number) value).intValue();
    }

    public double getDouble(String path) {
        Object value = get(path, Number.class);
        return value == null ? 0 : ((Number) value).doubleValue();
    }

    public boolean getBoolean(String path) {
        Object value = get(path, Boolean.class);
        return value != null && (Boolean) value;
    }

    // The file's value at the path when it has the type, else the default's, else null.
    private Object get(String path, Class<?> type) {
        if (path == null) {
            throw new IllegalArgumentException("Path cannot be null");
        }
        Object value = find(values, path);
        return type.isInstance(value) ? value : type.isInstance(find(defaults, path)) ? find(defaults, path) : null;
    }

    private static Object find(Map<?, ?> map, String path) {
        Object node = map;
        for (String key : path.split("\\.", -1)) {
            if (!(node instanceof Map)) {
                return null;
            }
            Object next = null;
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) node).entrySet()) {
                if (String.valueOf(entry.getKey()).equals(key)) {
                    next = entry.getValue();
                }
            }
            node = next;
        }
        return node;
    }
}
