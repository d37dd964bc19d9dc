/*
 * Stand-in for Paper's org.bukkit.plugin.java.JavaPlugin: description, data folder, jar file,
 * logger, config.yml handling, bundled resources and plugin.yml commands. The stand-in server
 * calls init before enabling it.
 */
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {
    private PluginDescriptionFile description;
    private File dataFolder;
    private File file;
    private Logger logger;
    private FileConfiguration config;
    private boolean enabled;
    private final Map<String, PluginCommand> commands = new HashMap<>();

    public final void init(PluginDescriptionFile description, File dataFolder, File file) {
        this.description = description;
        this.dataFolder = dataFolder;
        this.file = file;
        this.logger = Logger.getLogger(description.getName());
        description.getCommands().forEach((name, c) ->
                commands.put(name, new PluginCommand(name, c == null ? null : (String) c.get("permission"))));
    }

    public void onEnable() {}
    public void onDisable() {}

    public final void setEnabled(boolean on) {
        if (on == enabled) return;
        enabled = on;
        if (on) onEnable(); else onDisable();
    }

    @Override public boolean isEnabled() { return enabled; }
    @Override public PluginDescriptionFile getDescription() { return description; }
    @Override public Logger getLogger() { return logger; }
    public File getDataFolder() { return dataFolder; }
    protected File getFile() { return file; }
    /**
     * Exact-case lookup of plugin.yml names only; Bukkit lowercases the name and also resolves
     * aliases.
     */
    public PluginCommand getCommand(String name) { return commands.get(name); }

    public InputStream getResource(String name) { return getClass().getClassLoader().getResourceAsStream(name); }

    public void saveResource(String name, boolean replace) {
        File out = new File(dataFolder, name);
        // If the file exists and replace is false, this returns silently, while Bukkit logs a
        // warning.
        if (out.exists() && !replace) return;
        try (InputStream in = getResource(name)) {
            if (in == null) throw new IllegalArgumentException("No resource " + name + " in the jar");
            out.getParentFile().mkdirs();
            Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save " + name, e);
        }
    }

    public void saveDefaultConfig() { saveResource("config.yml", false); }

    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    /**
     * Unlike Bukkit, the jar's config.yml is not set as defaults, so keys absent from the file
     * have none.
     */
    public void reloadConfig() { config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml")); }

    public void saveConfig() {
        try {
            getConfig().save(new File(dataFolder, "config.yml"));
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save config.yml", e);
        }
    }
}
