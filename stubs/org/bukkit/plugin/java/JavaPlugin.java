// Part of the stand-in server (stubs/): Bukkit's JavaPlugin, the plugin's base class: its data folder, config and commands.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {
    private standin.Server server;
    private String name;
    private File dataFolder;
    private FileConfiguration config;

    // Called by the stand-in server when it loads the plugin, before onEnable.
    public final void init(standin.Server server, String name, File dataFolder) {
        this.server = server;
        this.name = name;
        this.dataFolder = dataFolder;
    }

    @Override
    public void onEnable() {
    }

    @Override
    public void onDisable() {
    }

    @Override
    public String getName() {
        return name;
    }

    public Server getServer() {
        return server;
    }

    public File getDataFolder() {
        return dataFolder;
    }

    public PluginCommand getCommand(String name) {
        return server.command(name);
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    // Reads plugins/<name>/config.yml again, with the config.yml inside the plugin as defaults.
    public void reloadConfig() {
        config = FileConfiguration.load(new File(dataFolder, "config.yml"), getClass().getClassLoader().getResourceAsStream("config.yml"));
    }

    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        if (file.exists()) {
            return;
        }
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            if (in == null) {
                throw new IllegalArgumentException("The embedded resource 'config.yml' cannot be found");
            }
            dataFolder.mkdirs();
            Files.copy(in, file.toPath());
        } catch (IOException e) {
            // A write failure throws here, unlike Bukkit's saveResource, which logs the error and
            // returns.
            throw new RuntimeException("Could not save config.yml to " + file, e);
        }
    }
}
