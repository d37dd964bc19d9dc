/* Stand-in for Folia's GlobalRegionScheduler (compile-time only; the stand-in server is not Folia). */
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

public interface GlobalRegionScheduler {
    void execute(Plugin plugin, Runnable task);
    ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long delay, long period);
    void cancelTasks(Plugin plugin);
}
