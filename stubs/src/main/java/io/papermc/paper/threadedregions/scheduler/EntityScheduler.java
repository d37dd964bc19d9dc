/* Stand-in for Folia's EntityScheduler (compile-time only; the stand-in server is not Folia). */
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

public interface EntityScheduler {
    /** Null when the entity is gone and the task was not taken. */
    ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired);
}
