/* bStats with the plugin's own charts: mode, enabled, MSPT band, average distances and platform. */
package dev.welmetor.viewdistancetweaks.metrics;

import dev.welmetor.viewdistancetweaks.ViewDistanceTweaks;
import dev.welmetor.viewdistancetweaks.config.VdtConfig;
import dev.welmetor.viewdistancetweaks.engine.DistanceEngine;
import dev.welmetor.viewdistancetweaks.engine.MsptTracker;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.ToIntFunction;

import org.bstats.bukkit.Metrics;
import org.bstats.charts.SimplePie;
import org.bukkit.Bukkit;
import org.bukkit.World;

public final class BStatsSetup {

    private BStatsSetup() {}

    /**
     * The charts are registered once here; bStats calls each chart's Callable later, whenever it
     * collects data.
     */
    public static void setup(ViewDistanceTweaks plugin, int id, VdtConfig config,
                             MsptTracker msptTracker, DistanceEngine engine) {
        Metrics metrics = new Metrics(plugin, id);
        charts(plugin, config, msptTracker).forEach((name, value) -> metrics.addCustomChart(new SimplePie(name, value)));
    }

    /**
     * Builds the chart callables without creating Metrics; the LinkedHashMap keeps the charts in
     * the order they are put.
     */
    static Map<String, Callable<String>> charts(ViewDistanceTweaks plugin, VdtConfig config, MsptTracker msptTracker) {
        Map<String, Callable<String>> charts = new LinkedHashMap<>();
        charts.put("adjustment_mode", () -> config.adjustmentMode);
        charts.put("plugin_enabled", () -> String.valueOf(config.pluginEnabled));
        charts.put("mspt_band", () -> {
            double mspt = msptTracker.getAverageMspt();
            // The lower bound of each band is inclusive: 19.9 gives "<20", 20 gives "20-35", 35
            // gives "35-50" and 50 gives "50+".
            return mspt < 20 ? "<20" : mspt < 35 ? "20-35" : mspt < 50 ? "35-50" : "50+";
        });
        charts.put("average_view_distance", () -> average(World::getViewDistance));
        charts.put("average_simulation_distance", () -> average(World::getSimulationDistance));
        // From SchedulerAdapter this is "Folia" on Folia, and the Bukkit server name elsewhere.
        charts.put("platform", () -> plugin.scheduler().platformName());
        return charts;
    }

    private static String average(ToIntFunction<World> distance) {
        // Averages over all loaded worlds and rounds half up. Worlds at 10 and 7 give 8.5, which
        // becomes "9". With no worlds loaded the result is "0".
        return String.valueOf(Math.round(Bukkit.getWorlds().stream().mapToInt(distance).average().orElse(0)));
    }
}
