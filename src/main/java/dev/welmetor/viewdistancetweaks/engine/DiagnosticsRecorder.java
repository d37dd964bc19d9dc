/*
 * Records, while active, a sample every 200 ticks (MSPT, TPS, MSPT standard deviation and each
 * world's distances and chunk counts) and the engine's actions, the newest ones kept, for the
 * diagnostics report. Nothing about players is recorded.
 */
package dev.welmetor.viewdistancetweaks.engine;

import dev.welmetor.viewdistancetweaks.config.VdtConfig;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Holds two bounded queues, samples and actions, filled only while active and copied out by
 * snapshot. The engine calls tick every server tick and action whenever it changes something.
 * record, action and snapshot synchronize on the recorder, so a snapshot never sees an entry half
 * added.
 */
public final class DiagnosticsRecorder {

    /**
     * At 20 ticks a second this is one sample about every 10 seconds, as long as the server keeps
     * up.
     */
    static final int SAMPLE_TICKS = 200;
    /**
     * Each queue holds at most 1000 entries; 1000 samples at 200 ticks each cover about 2.8 hours
     * at 20 TPS.
     */
    private static final int KEEP = 1000;

    private final JavaPlugin plugin;
    private final VdtConfig config;
    private final MsptTracker msptTracker;
    private final DistanceEngine engine;
    private final Deque<Map<String, Object>> samples = new ArrayDeque<>();
    private final Deque<String> actions = new ArrayDeque<>();
    private volatile boolean active;
    private String platform;
    private long startedAt;
    private int ticks;

    DiagnosticsRecorder(JavaPlugin plugin, VdtConfig config, MsptTracker msptTracker, DistanceEngine engine) {
        this.plugin = plugin;
        this.config = config;
        this.msptTracker = msptTracker;
        this.engine = engine;
    }

    public void start(String platformName) {
        // A second start while active is ignored, so the first platform name and start time stay.
        if (active) return;
        platform = platformName;
        startedAt = System.currentTimeMillis();
        // active is set before the first action, so "recorder started" is recorded.
        active = true;
        action("recorder started");
    }

    public void stop() {
        // Stopping keeps both queues; snapshot still returns them, and a later start appends to
        // them.
        active = false;
    }

    public boolean isActive() {
        return active;
    }

    public void configReloaded() {
        action("config reloaded (mode " + config.adjustmentMode + ", profile " + config.activeProfile + ")");
    }

    void tick() {
        // ticks only counts while active and is not reset by stop, so a partial count carries over
        // into the next run.
        if (active && ++ticks >= SAMPLE_TICKS) {
            ticks = 0;
            record();
        }
    }

    synchronized void record() {
        Map<String, Object> sample = new LinkedHashMap<>();
        sample.put("time", System.currentTimeMillis());
        sample.put("mspt", round(msptTracker.getAverageMspt()));
        sample.put("tps", round(msptTracker.getTps()));
        sample.put("msptStdDev", round(msptTracker.getMsptStdDev()));
        Map<String, Object> worlds = new LinkedHashMap<>();
        for (World world : Bukkit.getWorlds()) {
            int[] counts = engine.countChunks(world, config.getSettings(world.getName()));
            worlds.put(world.getName(), Map.of("view", world.getViewDistance(), "simulation", world.getSimulationDistance(),
                    "tickingChunks", counts[0], "nonTickingChunks", counts[1]));
        }
        sample.put("worlds", worlds);
        samples.addLast(sample);
        // The oldest sample is dropped as soon as the 1001st is added.
        if (samples.size() > KEEP) samples.removeFirst();
    }

    synchronized void action(String text) {
        // Actions arriving while inactive are discarded rather than queued.
        if (!active) return;
        actions.addLast(System.currentTimeMillis() + " " + text);
        if (actions.size() > KEEP) actions.removeFirst();
    }

    /** What the report sends: platform, versions, settings in use, samples and actions. */
    public synchronized Map<String, Object> snapshot() {
        Map<String, Object> report = new LinkedHashMap<>();
        report.put("pluginVersion", plugin.getDescription().getVersion());
        report.put("platform", platform);
        report.put("serverVersion", Bukkit.getBukkitVersion());
        report.put("recordingSince", startedAt);
        report.put("mode", config.adjustmentMode);
        report.put("profile", config.activeProfile);
        // Both queues are copied, so entries added after the snapshot do not change the report.
        report.put("samples", new ArrayList<>(samples));
        report.put("actions", List.copyOf(actions));
        return report;
    }

    private static double round(double v) {
        // Rounds to two decimals, so 23.456 becomes 23.46.
        return Math.round(v * 100) / 100.0;
    }
}
