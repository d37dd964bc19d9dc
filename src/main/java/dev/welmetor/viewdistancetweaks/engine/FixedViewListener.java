/*
 * Gives a player who joins or changes world that world's current distances, on the player's own
 * thread; forgets a player who quits.
 */
package dev.welmetor.viewdistancetweaks.engine;

import dev.welmetor.viewdistancetweaks.util.SchedulerAdapter;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Bukkit calls these handlers once the listener is registered; join and world change share the
 * same path through apply, while quit goes straight to the engine.
 */
public final class FixedViewListener implements Listener {

    private final SchedulerAdapter scheduler;
    private final DistanceEngine engine;

    public FixedViewListener(SchedulerAdapter scheduler, DistanceEngine engine) {
        this.scheduler = scheduler;
        this.engine = engine;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        apply(event.getPlayer());
    }

    @EventHandler
    public void onWorldChange(PlayerChangedWorldEvent event) {
        apply(event.getPlayer());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Quit is not routed through the scheduler, so forget runs on whatever thread fires the
        // quit event.
        engine.forget(event.getPlayer());
    }

    private void apply(Player player) {
        // The engine call is handed to the scheduler as a task instead of being made inside the
        // event handler; when the task actually runs is decided by runForPlayerNow.
        scheduler.runForPlayerNow(player, () -> engine.applyTo(player));
    }
}
