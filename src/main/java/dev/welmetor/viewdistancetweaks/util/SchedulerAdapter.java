/*
 * One scheduling surface for Paper and Folia. On Folia (detected by its RegionizedServer class)
 * tasks go to the global region, async, entity and region schedulers; elsewhere to the Bukkit
 * scheduler, where player and chunk work runs at once on the main thread.
 */
package dev.welmetor.viewdistancetweaks.util;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class SchedulerAdapter {

    private final JavaPlugin plugin;
    private final boolean folia;

    public SchedulerAdapter(JavaPlugin plugin) {
        this.plugin = plugin;
        this.folia = isFolia();
    }

    private static boolean isFolia() {
        try {
            Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    public void runRepeating(Runnable task, long delay, long period) {
        if (folia) Bukkit.getGlobalRegionScheduler().runAtFixedRate(plugin, t -> task.run(), delay, period);
        else Bukkit.getScheduler().runTaskTimer(plugin, task, delay, period);
    }

    public void runAsync(Runnable task) {
        if (folia) Bukkit.getAsyncScheduler().runNow(plugin, t -> task.run());
        else Bukkit.getScheduler().runTaskAsynchronously(plugin, task);
    }

    public void runGlobal(Runnable task) {
        if (folia) Bukkit.getGlobalRegionScheduler().execute(plugin, task);
        else Bukkit.getScheduler().runTask(plugin, task);
    }

    /** Runs the task on the player's own thread; false when it was not taken (player gone). */
    public boolean runForPlayerNow(Player player, Runnable task) {
        if (folia) return player.getScheduler().run(plugin, t -> task.run(), null) != null;
        task.run();
        return true;
    }

    public void runForChunk(World world, int chunkX, int chunkZ, Runnable task) {
        if (folia) Bukkit.getRegionScheduler().execute(plugin, world, chunkX, chunkZ, task);
        else task.run();
    }

    public void cancelAll() {
        if (folia) {
            Bukkit.getGlobalRegionScheduler().cancelTasks(plugin);
            Bukkit.getAsyncScheduler().cancelTasks(plugin);
        } else {
            Bukkit.getScheduler().cancelTasks(plugin);
        }
    }

    public String platformName() {
        return folia ? "Folia" : Bukkit.getName();
    }
}
