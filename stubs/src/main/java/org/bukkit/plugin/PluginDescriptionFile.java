/* Stand-in for Paper's org.bukkit.plugin.PluginDescriptionFile: name, version, main and commands from plugin.yml. */
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class PluginDescriptionFile {
    private final Map<String, Object> yaml;

    public PluginDescriptionFile(InputStream in) { this.yaml = new Yaml().load(in); }

    public PluginDescriptionFile(String name, String version) { this.yaml = Map.of("name", name, "version", version); }

    /**
     * A missing key gives the text "null"; Bukkit rejects plugin.yml without name, version or
     * main.
     */
    public String getName() { return String.valueOf(yaml.get("name")); }
    public String getVersion() { return String.valueOf(yaml.get("version")); }
    public String getMain() { return String.valueOf(yaml.get("main")); }

    @SuppressWarnings("unchecked")
    public Map<String, Map<String, Object>> getCommands() {
        return (Map<String, Map<String, Object>>) yaml.getOrDefault("commands", Map.of());
    }
}
