/* AFK players as Essentials reports them; nothing is AFK without Essentials. */
package dev.welmetor.viewdistancetweaks.engine;

import com.earth2me.essentials.Essentials;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

public final class AfkTracker {

    private final JavaPlugin plugin;
    private volatile Essentials essentials;

    AfkTracker(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    /** Hooks Essentials when it is present; a repeated call keeps the existing hook. */
    public void hookEssentials() {
        Plugin found = Bukkit.getPluginManager().getPlugin("Essentials");
        try {
            if (found == essentials) return;
            essentials = found instanceof Essentials ess && found.isEnabled() ? ess : null;
        } catch (NoClassDefFoundError e) {
            essentials = null;
        }
        if (essentials != null) plugin.getLogger().info("Essentials found - AFK players get the AFK view distance.");
    }

    public boolean isAfk(Player player) {
        Essentials ess = essentials;
        return ess != null && ess.getUser(player).isAfk();
    }
}
