/*
 * Stand-in for Paper's org.bukkit.configuration.ConfigurationSection: values under dotted paths in
 * nested maps; a section returned by getConfigurationSection is a live view of its part.
 */
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConfigurationSection {
    protected final Map<String, Object> map;

    public ConfigurationSection() { this(new LinkedHashMap<>()); }

    protected ConfigurationSection(Map<String, Object> map) { this.map = map; }

    /**
     * An empty path is looked up as the key "" here, while Bukkit returns the section itself for
     * it.
     */
    public Object get(String path) {
        Object node = map;
        for (String part : path.split("\\.")) {
            if (!(node instanceof Map<?, ?> m)) return null;
            node = m.get(part);
        }
        return node;
    }

    public Object get(String path, Object def) {
        Object v = get(path);
        return v == null ? def : v;
    }

    @SuppressWarnings("unchecked")
    public void set(String path, Object value) {
        String[] parts = path.split("\\.");
        Map<String, Object> node = map;
        for (int i = 0; i < parts.length - 1; i++) {
            Object next = node.get(parts[i]);
            if (!(next instanceof Map)) {
                next = new LinkedHashMap<String, Object>();
                node.put(parts[i], next);
            }
            node = (Map<String, Object>) next;
        }
        if (value == null) node.remove(parts[parts.length - 1]);
        else node.put(parts[parts.length - 1], value);
    }

    public boolean isSet(String path) { return get(path) != null; }
    public boolean contains(String path) { return isSet(path); }

    public String getString(String path) { return getString(path, null); }

    public String getString(String path, String def) {
        Object v = get(path);
        return v == null || v instanceof Map ? def : String.valueOf(v);
    }

    public int getInt(String path, int def) { return get(path) instanceof Number n ? n.intValue() : def; }
    public long getLong(String path, long def) { return get(path) instanceof Number n ? n.longValue() : def; }
    public double getDouble(String path, double def) { return get(path) instanceof Number n ? n.doubleValue() : def; }
    public boolean getBoolean(String path, boolean def) { return get(path) instanceof Boolean b ? b : def; }

    /**
     * Each element becomes String.valueOf of it here, so maps and null turn into text; Bukkit
     * keeps only strings and primitive wrappers.
     */
    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        if (get(path) instanceof List<?> list) for (Object o : list) out.add(String.valueOf(o));
        return out;
    }

    @SuppressWarnings("unchecked")
    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof Map<?, ?> m ? new ConfigurationSection((Map<String, Object>) m) : null;
    }

    /** Child keys, or with deep every path below this section (sections and values). */
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        collect(map, "", deep, keys);
        return keys;
    }

    private static void collect(Map<?, ?> m, String prefix, boolean deep, Set<String> keys) {
        for (Map.Entry<?, ?> e : m.entrySet()) {
            String path = prefix + e.getKey();
            keys.add(path);
            if (deep && e.getValue() instanceof Map<?, ?> child) collect(child, path + ".", true, keys);
        }
    }
}
