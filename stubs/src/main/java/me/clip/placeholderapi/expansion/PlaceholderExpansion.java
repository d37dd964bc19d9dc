/* Stand-in for PlaceholderAPI's PlaceholderExpansion: register() hands it to the PlaceholderAPI stand-in. */
package me.clip.placeholderapi.expansion;

import me.clip.placeholderapi.PlaceholderAPIPlugin;

import org.bukkit.OfflinePlayer;

public abstract class PlaceholderExpansion {
    public abstract String getIdentifier();
    public abstract String getAuthor();
    public abstract String getVersion();

    public boolean persist() { return false; }

    public String onRequest(OfflinePlayer player, String params) { return null; }

    /**
     * Unlike PlaceholderAPI, there is no canRegister check here.
     */
    public boolean register() {
        PlaceholderAPIPlugin papi = PlaceholderAPIPlugin.getInstance();
        return papi != null && papi.register(this);
    }
}
