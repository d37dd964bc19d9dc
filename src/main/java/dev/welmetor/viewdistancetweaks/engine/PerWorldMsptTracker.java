/*
 * Per-world MSPT from the WorldMsptTracker plug-in when it is installed; without it every answer
 * is "unknown" (null, a share below 0, or the caller's fallback).
 */
package dev.welmetor.viewdistancetweaks.engine;

import de.empireblocks.worldmspttracker.api.WorldMsptSample;
import de.empireblocks.worldmspttracker.api.WorldMsptTracker;

import dev.welmetor.viewdistancetweaks.config.VdtConfig;

import java.util.Comparator;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

public final class PerWorldMsptTracker {

    private final JavaPlugin plugin;
    private final VdtConfig config;
    /**
     * Volatile because start and shutdown replace it while other threads may be reading; samples
     * copies it into a local once, so a shutdown in between cannot null it after the check.
     */
    private volatile WorldMsptTracker source;

    public PerWorldMsptTracker(JavaPlugin plugin, VdtConfig config) {
        this.plugin = plugin;
        this.config = config;
    }

    /** Looks for WorldMsptTracker; runs on enable and on every reload. */
    public void start() {
        Plugin found = Bukkit.getPluginManager().getPlugin("WorldMsptTracker");
        WorldMsptTracker before = source;
        try {
            // A disabled plug-in also gives null. If the WorldMsptTracker class cannot be loaded
            // at all, the instanceof throws NoClassDefFoundError, which the catch below turns into
            // "no source".
            source = found instanceof WorldMsptTracker tracker && found.isEnabled() ? tracker : null;
        } catch (NoClassDefFoundError e) {
            source = null;
        }
        // Logs only when going from no source to a source, so repeated reloads with the tracker
        // installed log once.
        if (source != null && before == null) {
            plugin.getLogger().info("Per-world MSPT from WorldMsptTracker.");
        }
    }

    public void shutdown() {
        source = null;
    }

    private List<WorldMsptSample> samples() {
        WorldMsptTracker s = source;
        return s == null ? List.of() : s.samples();
    }

    public String describe() {
        return source == null ? "unavailable (WorldMsptTracker not installed)"
                : "active (" + samples().size() + " worlds)";
    }

    public WorldMsptSample worstWorld() {
        // Null when there are no samples, whether from no source or from a tracker that reports no
        // worlds.
        return samples().stream().max(Comparator.comparingDouble(WorldMsptSample::mspt)).orElse(null);
    }

    /** The world's share of the summed per-world MSPT, 0..1; below 0 when unknown. */
    public double shareOf(World world) {
        List<WorldMsptSample> all = samples();
        double total = all.stream().mapToDouble(WorldMsptSample::mspt).sum();
        // With no source the list is empty and sums to 0, so this also covers "unknown". Example:
        // worlds at 10 and 30 MSPT give the second world a share of 30/40 = 0.75; a world absent
        // from the samples gets 0/40 = 0.
        if (total <= 0) return -1;
        return rawMspt(world, 0) / total;
    }

    public double rawMspt(World world, double fallback) {
        for (WorldMsptSample s : samples()) {
            // Worlds are matched by name, and the first sample with that name wins.
            if (s.world().getName().equals(world.getName())) return s.mspt();
        }
        return fallback;
    }
}
