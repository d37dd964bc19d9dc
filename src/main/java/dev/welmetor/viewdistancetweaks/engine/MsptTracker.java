/*
 * Average MSPT, TPS and MSPT standard deviation over the last collection-period ticks. sample,
 * called once a tick by the engine, takes the length of the tick that just ended from the
 * server's tick times.
 */
package dev.welmetor.viewdistancetweaks.engine;

import dev.welmetor.viewdistancetweaks.config.VdtConfig;

import java.util.ArrayDeque;
import java.util.Deque;

import org.bukkit.Bukkit;

public final class MsptTracker {

    private final VdtConfig config;
    private final Deque<Double> samples = new ArrayDeque<>();
    private int lastTick = -1;

    public MsptTracker(VdtConfig config) {
        this.config = config;
    }

    public void sample() {
        int tick = Bukkit.getCurrentTick();
        if (tick <= 0 || tick == lastTick) return;
        lastTick = tick;
        long[] times = Bukkit.getTickTimes();
        record(times[(tick - 1) % times.length] / 1_000_000.0);
    }

    synchronized void record(double mspt) {
        samples.addLast(mspt);
        while (samples.size() > Math.max(1, config.collectionPeriod)) samples.removeFirst();
    }

    public synchronized double getAverageMspt() {
        return samples.stream().mapToDouble(Double::doubleValue).average().orElse(0);
    }

    /** Ticks per second the average MSPT allows, at most 20. */
    public double getTps() {
        double mspt = getAverageMspt();
        return mspt <= 50 ? 20.0 : 1000.0 / mspt;
    }

    public synchronized double getMsptStdDev() {
        double mean = getAverageMspt();
        return Math.sqrt(samples.stream().mapToDouble(m -> (m - mean) * (m - mean)).average().orElse(0));
    }
}
