/*
 * Checks that BStatsSetup.charts builds its charts from a VdtConfig, an MsptTracker and the
 * harness server: each chart's callable is invoked and the map of chart id to string is compared
 * whole with the expected values.
 */
package dev.welmetor.viewdistancetweaks.metrics;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.welmetor.viewdistancetweaks.Harness;
import dev.welmetor.viewdistancetweaks.config.VdtConfig;
import dev.welmetor.viewdistancetweaks.engine.MsptTracker;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BStatsSetupTest {

    @Test
    void chartsComeFromConfigTrackerAndWorlds(@TempDir Path dir) throws Exception {
        Harness h = new Harness(dir, Map.of("adjustment-mode", "proactive"));
        h.ticks(5, 40);
        // charts is given this hand-built config, set to the same proactive mode the harness was
        // started with.
        VdtConfig config = new VdtConfig();
        config.adjustmentMode = "proactive";
        config.collectionPeriod = 5;
        MsptTracker tracker = new MsptTracker(config);
        tracker.sample();
        Map<String, String> values = new java.util.LinkedHashMap<>();
        for (var e : BStatsSetup.charts(h.plugin, config, tracker).entrySet()) values.put(e.getKey(), e.getValue().call());
        // Map equality ignores order, so the LinkedHashMap's insertion order has no effect on this
        // check.
        assertEquals(Map.of("adjustment_mode", "proactive", "plugin_enabled", "false", "mspt_band", "35-50",
                "average_view_distance", "6", "average_simulation_distance", "4", "platform", "Paper"), values);
    }
}
