/* Stand-in for Folia's AsyncScheduler (compile-time only; the stand-in server is not Folia). */
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

public interface AsyncScheduler {
    ScheduledTask runNow(Plugin plugin, Consumer<ScheduledTask> task);
    void cancelTasks(Plugin plugin);
}
