/* Stand-in for Folia's ScheduledTask (compile-time only; the stand-in server is not Folia). */
package io.papermc.paper.threadedregions.scheduler;

public interface ScheduledTask {
    void cancel();
}
