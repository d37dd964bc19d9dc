/*
 * Answers PlaceholderAPI requests under the viewdistancetweaks identifier with live values from
 * MsptTracker, DistanceEngine and the per-world settings in VdtConfig. onRequest first matches
 * fixed keys in a switch, then exact global names, then prefixed keys whose tail is a world name,
 * and it returns null for anything it does not recognise. Chunk counts are recomputed through
 * engine.countChunks on each request, with ticking chunks at index 0 and non-ticking chunks at
 * index 1.
 */
package dev.welmetor.viewdistancetweaks.integration;

import de.empireblocks.worldmspttracker.api.WorldMsptSample;

import dev.welmetor.viewdistancetweaks.config.VdtConfig;
import dev.welmetor.viewdistancetweaks.engine.DistanceEngine;
import dev.welmetor.viewdistancetweaks.engine.MsptTracker;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * PlaceholderAPI expansion exposing dynamic performance statistics.
 *
 * Placeholders are evaluated on demand.
 */
public final class VdtPlaceholderExpansion extends PlaceholderExpansion {

    private final JavaPlugin plugin;
    private final VdtConfig config;
    private final MsptTracker msptTracker;
    private final DistanceEngine engine;

    public VdtPlaceholderExpansion(JavaPlugin plugin, VdtConfig config,
                                   MsptTracker msptTracker, DistanceEngine engine) {
        this.plugin = plugin;
        this.config = config;
        this.msptTracker = msptTracker;
        this.engine = engine;
    }

    @Override
    public @NotNull String getIdentifier() {
        return "viewdistancetweaks";
    }

    @Override
    public @NotNull String getAuthor() {
        return "ExampleAuthor";
    }

    @Override
    public @NotNull String getVersion() {
        return plugin.getDescription().getVersion();
    }

    /**
     * Returning true keeps the expansion registered when PlaceholderAPI reloads its expansions.
     */
    @Override
    public boolean persist() {
        return true;
    }

    @Override
    public @Nullable String onRequest(OfflinePlayer player, @NotNull String params) {
        // Keys are matched in lower case, but world names are cut from the original params, so the
        // suffix keeps its case: "VIEW_DISTANCE_World" matches the view_distance_ prefix and looks
        // up the world "World".
        String p = params.toLowerCase();

        switch (p) {
            case "mspt":
                // Formatted with two decimals in the default locale, so 12.345 becomes 12.35, or
                // 12,35 in a locale that uses a decimal comma.
                return String.format("%.2f", msptTracker.getAverageMspt());
            case "mspt_color": {
                // &-color codes
                double mspt = msptTracker.getAverageMspt();
                // Green below the increase threshold, yellow below the decrease threshold, and red
                // otherwise; with thresholds of 30 and 45, an MSPT of 40 gives &e.
                if (mspt < config.increaseMsptThreshold) return "&a";
                if (mspt < config.decreaseMsptThreshold) return "&e";
                return "&c";
            }
            case "tps":
                return String.format("%.2f", msptTracker.getTps());
            case "tps_color": {
                double tps = msptTracker.getTps();
                // These cut-offs are fixed: 19 and above is green, 15 up to 19 is yellow, and
                // below 15 is red.
                if (tps >= 19.0) return "&a";
                if (tps >= 15.0) return "&e";
                return "&c";
            }
            case "mode":
                return config.adjustmentMode;
            case "enabled":
                return String.valueOf(config.pluginEnabled);
            case "mspt_stddev":
                return String.format("%.2f", msptTracker.getMsptStdDev());
            case "mspt_stddev_color": {
                double stddev = msptTracker.getMsptStdDev();
                double threshold = config.msptVarianceThreshold;
                // The colour is relative to the configured variance threshold; with a threshold of
                // 4, a deviation under 2 is green, 2 up to 4 is yellow, and 4 or more is red.
                if (stddev < threshold * 0.5) return "&a";
                if (stddev < threshold) return "&e";
                return "&c";
            }
        }

        // Distances of the primary world.
        World primary = Bukkit.getWorlds().isEmpty() ? null : Bukkit.getWorlds().get(0);
        // The first entry of Bukkit.getWorlds counts as the primary world, and with no worlds
        // loaded these keys report 0.
        if (p.equals("sim_distance") || p.equals("simulation_distance")) {
            return primary == null ? "0" : String.valueOf(primary.getSimulationDistance());
        }
        if (p.equals("view_distance")) {
            return primary == null ? "0" : String.valueOf(primary.getViewDistance());
        }

        // Aggregate loaded chunk counts across all worlds.
        if (p.equals("chunk_count") || p.equals("global_chunk_count")) {
            // countChunks runs once per world on every request, and each world adds its ticking
            // and non-ticking counts together.
            int total = 0;
            for (World world : Bukkit.getWorlds()) {
                int[] counts = engine.countChunks(world, config.getSettings(world.getName()));
                total += counts[0] + counts[1];
            }
            return String.valueOf(total);
        }
        if (p.equals("ticking_chunk_count") || p.equals("global_tick_chunk_count")) {
            int total = 0;
            for (World world : Bukkit.getWorlds()) {
                total += engine.countChunks(world, config.getSettings(world.getName()))[0];
            }
            return String.valueOf(total);
        }
        if (p.equals("nonticking_chunk_count") || p.equals("global_no_tick_chunk_count")) {
            int total = 0;
            for (World world : Bukkit.getWorlds()) {
                total += engine.countChunks(world, config.getSettings(world.getName()))[1];
            }
            return String.valueOf(total);
        }

        // ---- Per-world scoped placeholders ---------------------------------
        if (p.equals("per_world_mspt_state")) {
            return engine.perWorldMspt().describe();
        }
        if (p.equals("worst_world")) {
            WorldMsptSample worst = engine.perWorldMspt().worstWorld();
            // Before any sample exists, this yields "unknown" instead of null.
            return worst == null ? "unknown" : worst.world().getName();
        }
        if (p.equals("worst_world_mspt")) {
            WorldMsptSample worst = engine.perWorldMspt().worstWorld();
            return worst == null ? "0.00" : String.format("%.2f", worst.mspt());
        }
        // This prefix has to be tested before world_mspt_, which would otherwise also match
        // "world_mspt_share_x" and look up a world named "share_x".
        if (p.startsWith("world_mspt_share_")) {
            World w = Bukkit.getWorld(params.substring("world_mspt_share_".length()));
            if (w == null) return "unknown";
            double share = engine.perWorldMspt().shareOf(w);
            // A negative share means no value; otherwise the share is shown as a whole percentage,
            // so 0.374 becomes 37.
            return share < 0 ? "unknown" : String.format("%.0f", share * 100.0);
        }
        if (p.startsWith("world_mspt_")) {
            World w = Bukkit.getWorld(params.substring("world_mspt_".length()));
            if (w == null) return "unknown";
            return String.format("%.2f", engine.perWorldMspt().rawMspt(w, msptTracker.getAverageMspt()));
        }
        if (p.startsWith("sim_distance_") || p.startsWith("simulation_distance_")) {
            // The exact keys were handled above, so only a key with a world-name tail reaches this
            // point, and the matching prefix is stripped from it.
            String prefix = p.startsWith("sim_") ? "sim_distance_" : "simulation_distance_";
            World w = Bukkit.getWorld(params.substring(prefix.length()));
            return w == null ? "unknown" : String.valueOf(w.getSimulationDistance());
        }
        if (p.startsWith("view_distance_")) {
            World w = Bukkit.getWorld(params.substring("view_distance_".length()));
            return w == null ? "unknown" : String.valueOf(w.getViewDistance());
        }
        // These keys and chunk_weight_ pass the tail straight to config.getSettings without
        // looking the world up, so their result for an unknown name is whatever getSettings
        // returns.
        if (p.startsWith("min_sim_distance_")) {
            return String.valueOf(config.getSettings(params.substring("min_sim_distance_".length())).minSimDistance);
        }
        if (p.startsWith("max_sim_distance_")) {
            return String.valueOf(config.getSettings(params.substring("max_sim_distance_".length())).maxSimDistance);
        }
        if (p.startsWith("min_view_distance_")) {
            return String.valueOf(config.getSettings(params.substring("min_view_distance_".length())).minViewDistance);
        }
        if (p.startsWith("max_view_distance_")) {
            return String.valueOf(config.getSettings(params.substring("max_view_distance_".length())).maxViewDistance);
        }
        if (p.startsWith("chunk_count_")) {
            World w = Bukkit.getWorld(params.substring("chunk_count_".length()));
            // An unknown world gives "0" for the count keys, while the distance keys above give
            // "unknown".
            if (w == null) return "0";
            int[] counts = engine.countChunks(w, config.getSettings(w.getName()));
            return String.valueOf(counts[0] + counts[1]);
        }
        // Neither ticking_chunk_count_ nor nonticking_chunk_count_ starts with chunk_count_, so
        // these three prefix checks can come in any order.
        if (p.startsWith("ticking_chunk_count_")) {
            World w = Bukkit.getWorld(params.substring("ticking_chunk_count_".length()));
            if (w == null) return "0";
            return String.valueOf(engine.countChunks(w, config.getSettings(w.getName()))[0]);
        }
        if (p.startsWith("nonticking_chunk_count_")) {
            World w = Bukkit.getWorld(params.substring("nonticking_chunk_count_".length()));
            if (w == null) return "0";
            return String.valueOf(engine.countChunks(w, config.getSettings(w.getName()))[1]);
        }
        if (p.startsWith("chunk_weight_")) {
            return String.valueOf(config.getSettings(params.substring("chunk_weight_".length())).chunkWeight);
        }

        // Keys that match nothing above return null.
        return null;
    }
}
