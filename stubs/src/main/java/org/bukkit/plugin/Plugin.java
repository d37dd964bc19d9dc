/* Stand-in for Paper's org.bukkit.plugin.Plugin. */
package org.bukkit.plugin;

import java.util.logging.Logger;

/**
 * Declares far fewer methods than Bukkit's Plugin.
 */
public interface Plugin {
    PluginDescriptionFile getDescription();
    Logger getLogger();
    boolean isEnabled();
}
