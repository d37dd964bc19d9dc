/*
 * Stand-in for Paper's org.bukkit.configuration.file.YamlConfiguration, read and written with
 * SnakeYAML. Unlike Paper it does not keep comments when it saves.
 */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {
    private final YamlConfigurationOptions options = new YamlConfigurationOptions();

    public YamlConfigurationOptions options() { return options; }

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            if (file.isFile()) config.loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException e) {
            System.err.println("Cannot load " + file + ": " + e);
        }
        return config;
    }

    public void loadFromString(String text) {
        map.clear();
        Object root = new Yaml().load(text);
        // A document whose top level is not a map leaves the configuration empty here; Bukkit
        // throws InvalidConfigurationException for it.
        if (root instanceof Map<?, ?> m) map.putAll(stringKeys(m));
    }

    private static Map<String, Object> stringKeys(Map<?, ?> m) {
        Map<String, Object> out = new LinkedHashMap<>();
        m.forEach((k, v) -> out.put(String.valueOf(k), v instanceof Map<?, ?> child ? stringKeys(child) : v));
        return out;
    }

    @Override
    public String saveToString() {
        if (options.copyDefaults) defaults.forEach((k, v) -> { if (!getKeys(true).contains(k)) set(k, v); });
        DumperOptions dump = new DumperOptions();
        dump.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        String header = options.header == null ? "" : "# " + options.header.replace("\n", "\n# ") + "\n";
        return header + new Yaml(dump).dump(map);
    }
}
