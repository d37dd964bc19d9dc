/*
 * The texts /vdt sends, from messages.yml in the data folder (written from the jar's copy when
 * missing); a key the file lacks falls back to the jar's copy. {0}, {1}, ... take the arguments.
 */
package dev.welmetor.viewdistancetweaks.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class Messages {

    private YamlConfiguration texts = new YamlConfiguration();
    private final YamlConfiguration defaults = new YamlConfiguration();

    public void load(JavaPlugin plugin) {
        File file = new File(plugin.getDataFolder(), "messages.yml");
        if (!file.exists()) {
            plugin.saveResource("messages.yml", false);
        }
        texts = YamlConfiguration.loadConfiguration(file);
        try (InputStream in = plugin.getResource("messages.yml")) {
            if (in != null) defaults.loadFromString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            plugin.getLogger().warning("Could not read the bundled messages.yml: " + e.getMessage());
        }
    }

    public String get(String key, Object... args) {
        String text = texts.getString(key, defaults.getString(key, key));
        for (int i = 0; i < args.length; i++) {
            text = text.replace("{" + i + "}", String.valueOf(args[i]));
        }
        return texts.getString("prefix", defaults.getString("prefix", "")) + text;
    }
}
