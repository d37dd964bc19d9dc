/* Stand-in for Paper's org.bukkit.configuration.file.FileConfiguration: a section with defaults that can be saved. */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;

public abstract class FileConfiguration extends ConfigurationSection {
    protected final Map<String, Object> defaults = new LinkedHashMap<>();

    public void addDefault(String path, Object value) { defaults.put(path, value); }

    @Override
    public Object get(String path) {
        Object v = super.get(path);
        // Only an exact default path matches, whereas Bukkit also returns the parent sections of
        // defaults.
        return v == null ? defaults.get(path) : v;
    }

    public abstract String saveToString();

    public void save(File file) throws IOException {
        if (file.getParentFile() != null) file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }
}
