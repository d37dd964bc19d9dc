/* Stand-in for Paper's org.bukkit.OfflinePlayer. */
package org.bukkit;

public interface OfflinePlayer {
    String getName();
}
