// Part of the stand-in server (stubs/): the server itself: loads the plugin, keeps players and commands, prints and records
// its output; the API that tests use, and the console's main.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.command.PluginCommand;
import org.bukkit.craftbukkit.v1_8_R3.CraftServer;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

import com.comphenix.protocol.ProtocolLibrary;

public class Server implements org.bukkit.Server {
    private final String minecraft;
    private final File root;
    final GameWorld world;
    final Events events = new Events(this);
    private final Scheduler scheduler = new Scheduler(this);
    private final Console console = new Console(this);
    final List<GamePlayer> players = new ArrayList<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final List<String> output = new ArrayList<>();
    private int taken;
    private int lastEntityId;
    private JavaPlugin plugin;
    private String pluginVersion;
    private boolean stopped;

    // A 1.12.2 server is this class itself; a 1.8.8 server is CraftServer.
    protected Server(String minecraft, File root, GameWorld world) {
        this.minecraft = minecraft;
        this.root = root;
        this.world = world;
    }

    // For tests: "1.8" or "1.12"; deletes root/plugins first, then loads and enables the plugin with its data folder
    // in root/plugins/<name>. A server that is still running is stopped first.
    public static Server start(String version, File root) {
        if (Bukkit.getServer() instanceof Server) {
            ((Server) Bukkit.getServer()).stop();
        }
        delete(new File(root, "plugins"));
        return launch(version, root);
    }

    // The console: `1.12` as the first argument makes a 1.12.2 server; the working directory is the root; one line at a time from stdin.
    public static void main(String[] args) throws IOException {
        Server server = launch(args.length > 0 ? args[0] : "1.8", new File(System.getProperty("user.dir")));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            server.run(line);
        }
        server.stop();
    }

    private static Server launch(String version, File root) {
        Server server;
        if ("1.8".equals(version)) {
            server = new CraftServer(root);
        } else if ("1.12".equals(version)) {
            server = new Server("1.12.2", root, new GameWorld());
        } else {
            throw new IllegalArgumentException("The stand-in runs as 1.8 or 1.12, not " + version);
        }
        Bukkit.setServer(server);
        try {
            server.print("Starting the stand-in Minecraft server " + server.getVersion());
            server.load();
        } catch (RuntimeException | Error e) {
            Bukkit.setServer(null);
            throw e;
        }
        return server;
    }

    // Like a server: plugin.yml from the classpath, the class named by main:, its commands and aliases, then onEnable().
    private void load() {
        Map<?, ?> description;
        try (InputStream in = Server.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            if (in == null) {
                throw new IllegalStateException("plugin.yml is not on the classpath (src/main/resources, then mvn compile)");
            }
            description = (Map<?, ?>) new Yaml().load(in);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read plugin.yml", e);
        }
        String name = String.valueOf(description.get("name"));
        pluginVersion = String.valueOf(description.get("version"));
        print("[" + name + "] Loading " + name + " v" + pluginVersion);
        try {
            plugin = (JavaPlugin) Class.forName(String.valueOf(description.get("main"))).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create the main class of " + name, e);
        }
        plugin.init(this, name, new File(new File(root, "plugins"), name));
        Object section = description.get("commands");
        for (Map.Entry<?, ?> entry : section instanceof Map ? ((Map<?, ?>) section).entrySet() : Collections.<Map.Entry<?, ?>>emptySet()) {
            Map<?, ?> spec = entry.getValue() instanceof Map ? (Map<?, ?>) entry.getValue() : Collections.emptyMap();
            PluginCommand command = new PluginCommand(String.valueOf(entry.getKey()), text(spec.get("usage"), "/" + entry.getKey()), text(spec.get("permission"), null),
                    text(spec.get("permission-message"), null), plugin);
            commands.put(command.getName().toLowerCase(Locale.ROOT), command);
            Object aliases = spec.get("aliases");
            for (Object alias : aliases instanceof List ? (List<?>) aliases : aliases == null ? Collections.emptyList() : Collections.singletonList(aliases)) {
                commands.putIfAbsent(String.valueOf(alias).toLowerCase(Locale.ROOT), command);
            }
        }
        print("[" + name + "] Enabling " + name + " v" + pluginVersion);
        try {
            plugin.onEnable();
        } catch (Throwable t) {
            report("Error occurred while enabling " + name + " v" + pluginVersion + " (Is it up to date?)", t);
        }
    }

    // For tests: runs console lines, one after the other.
    public void run(String... lines) {
        for (String line : lines) {
            console.run(line);
        }
    }

    // For tests: every line printed since the start.
    public synchronized List<String> output() {
        return new ArrayList<>(output);
    }

    // For tests: the lines printed since the last take() (or the start); they are not returned again.
    public synchronized List<String> take() {
        List<String> recent = new ArrayList<>(output.subList(taken, output.size()));
        taken = output.size();
        return recent;
    }

    // For tests: the online player of that name, or null.
    public GamePlayer player(String name) {
        for (GamePlayer player : players) {
            if (player.getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    // For tests: the plugin's main class.
    public JavaPlugin plugin() {
        return plugin;
    }

    // Calls onDisable, drops the plugin's packet listeners and clears Bukkit's server, so another can start.
    public void stop() {
        if (stopped) {
            return;
        }
        stopped = true;
        if (plugin != null) {
            print("[" + plugin.getName() + "] Disabling " + plugin.getName() + " v" + pluginVersion);
            try {
                plugin.onDisable();
            } catch (Throwable t) {
                report("Error occurred while disabling " + plugin.getName() + " v" + pluginVersion, t);
            }
            ProtocolLibrary.getProtocolManager().removePacketListeners(plugin);
        }
        if (Bukkit.getServer() == this) {
            Bukkit.setServer(null);
        }
    }

    // Every line the server prints goes to stdout and is recorded.
    public synchronized void print(String line) {
        System.out.println(line);
        output.add(line);
    }

    // The stack trace to stderr, one line to stdout (with the first line of the exception); the server goes on.
    public void report(String line, Throwable t) {
        t.printStackTrace();
        print(line + ": " + String.valueOf(t).split("\\R", 2)[0]);
    }

    public Scheduler scheduler() {
        return scheduler;
    }

    // The command of that name or alias, in any case; null when there is none.
    public PluginCommand command(String label) {
        return commands.get(label.toLowerCase(Locale.ROOT));
    }

    protected GamePlayer newPlayer(String name, int entityId) {
        return new org.bukkit.craftbukkit.v1_12_R1.entity.CraftPlayer(this, name, entityId);
    }

    int nextEntityId() {
        return ++lastEntityId;
    }

    @Override
    public String getVersion() {
        return "git-Standin (MC: " + minecraft + ")";
    }

    @Override
    public String getBukkitVersion() {
        return minecraft + "-R0.1-SNAPSHOT";
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return new ArrayList<>(players);
    }

    // As Bukkit does: the player of exactly that name, else the one whose name starts with it and is shortest.
    @Override
    public Player getPlayer(String name) {
        Player found = null;
        for (GamePlayer player : players) {
            if (player.getName().equalsIgnoreCase(name)) {
                return player;
            }
            if (player.getName().toLowerCase(Locale.ROOT).startsWith(name.toLowerCase(Locale.ROOT))
                    && (found == null || player.getName().length() < found.getName().length())) {
                found = player;
            }
        }
        return found;
    }

    @Override
    public List<World> getWorlds() {
        return Collections.<World>singletonList(world);
    }

    @Override
    public PluginManager getPluginManager() {
        return events;
    }

    private static String text(Object value, String none) {
        return value == null ? none : String.valueOf(value);
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
