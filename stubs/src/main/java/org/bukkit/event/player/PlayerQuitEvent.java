/* Stand-in for Paper's org.bukkit.event.player.PlayerQuitEvent. */
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/**
 * Carries no quit message, unlike Bukkit's event.
 */
public class PlayerQuitEvent extends PlayerEvent {
    public PlayerQuitEvent(Player player) { super(player); }
}
