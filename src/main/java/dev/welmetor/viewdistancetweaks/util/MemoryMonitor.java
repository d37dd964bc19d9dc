/* Free heap as a share of the maximum heap. */
package dev.welmetor.viewdistancetweaks.util;

public final class MemoryMonitor {

    private MemoryMonitor() {}

    /** Free heap in percent of the maximum heap. */
    public static double freePercent() {
        Runtime rt = Runtime.getRuntime();
        long used = rt.totalMemory() - rt.freeMemory();
        return (rt.maxMemory() - used) * 100.0 / rt.maxMemory();
    }
}
