/* Stand-in for Paper's org.bukkit.event.player.PlayerJoinEvent. */
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/**
 * Carries no join message, unlike Bukkit's event.
 */
public class PlayerJoinEvent extends PlayerEvent {
    public PlayerJoinEvent(Player player) { super(player); }
}
