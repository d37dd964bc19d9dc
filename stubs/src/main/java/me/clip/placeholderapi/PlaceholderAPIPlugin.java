/*
 * Stand-in for the PlaceholderAPI plug-in: keeps the registered expansions by identifier and
 * replaces %identifier_params% in a text through them; unknown placeholders stay as they are.
 */
package me.clip.placeholderapi;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.java.JavaPlugin;

public class PlaceholderAPIPlugin extends JavaPlugin {
    private static final Pattern PLACEHOLDER = Pattern.compile("%([^%_]+)_([^%]+)%");
    private static volatile PlaceholderAPIPlugin instance;
    private final Map<String, PlaceholderExpansion> expansions = new ConcurrentHashMap<>();

    @Override public void onEnable() { instance = this; }
    @Override public void onDisable() { instance = null; }

    public static PlaceholderAPIPlugin getInstance() { return instance; }

    public boolean register(PlaceholderExpansion expansion) {
        return expansions.putIfAbsent(expansion.getIdentifier().toLowerCase(), expansion) == null;
    }

    /**
     * This stub puts the static setPlaceholders on the plugin class; PlaceholderAPI itself offers
     * it as a static method of its PlaceholderAPI class.
     */
    public static String setPlaceholders(OfflinePlayer player, String text) {
        Matcher m = PLACEHOLDER.matcher(text);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            PlaceholderExpansion e = instance == null ? null : instance.expansions.get(m.group(1).toLowerCase());
            String value = e == null ? null : e.onRequest(player, m.group(2));
            m.appendReplacement(out, Matcher.quoteReplacement(value == null ? m.group() : value));
        }
        return m.appendTail(out).toString();
    }
}
