/*
 * Holds three named bundles of config.yml overrides, small-server, large-network and
 * performance-first, built once in a static initialiser and kept in insertion order by
 * LinkedHashMap. Each bundle maps a dotted path to a value typed as the setting is, a String,
 * Double, Integer or Boolean.
 */
package dev.welmetor.viewdistancetweaks.config;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Built-in configuration presets.
 *
 * <p>Each preset maps dotted {@code config.yml} paths to the values it sets.
 */
public final class ConfigPresets {

    /**
     * Only static data; the private constructor blocks instantiation.
     */
    private ConfigPresets() {}

    /** Ordered preset map: key = preset id, value = dotted-path &rarr; value. */
    public static final Map<String, Map<String, Object>> PRESETS = new LinkedHashMap<>();

    static {
        // Small-server keeps the widest caps of the three presets, view distance up to 20 and
        // simulation up to 12, with proactive targets of 8000 ticking and 9000 non-ticking chunks.
        Map<String, Object> small = new LinkedHashMap<>();
        small.put("adjustment-mode", "mixed");
        // The increase threshold 35.0 sits 10 below the decrease threshold 45.0; large-network
        // narrows that gap to 6 (38.0 against 44.0) and performance-first to 7 (35.0 against
        // 42.0).
        small.put("reactive-mode-settings.increase-mspt-threshold", 35.0);
        small.put("reactive-mode-settings.decrease-mspt-threshold", 45.0);
        small.put("proactive-mode-settings.global-ticking-chunk-count-target", 8000);
        small.put("proactive-mode-settings.global-non-ticking-chunk-count-target", 9000);
        small.put("world-settings.default.simulation-distance.max-simulation-distance", 12);
        small.put("world-settings.default.view-distance.max-view-distance", 20);
        small.put("world-settings.default.never-reduce-below-players", true);
        PRESETS.put("small-server", small);

        // Large-network halves the small-server chunk targets to 4000 and about 5000, caps the
        // decrease step at 2 and sets prioritize-simulation-distance.
        Map<String, Object> large = new LinkedHashMap<>();
        large.put("adjustment-mode", "mixed");
        large.put("reactive-mode-settings.increase-mspt-threshold", 38.0);
        large.put("reactive-mode-settings.decrease-mspt-threshold", 44.0);
        large.put("reactive-mode-settings.max-decrease-step", 2);
        large.put("reactive-mode-settings.prioritize-simulation-distance", true);
        large.put("proactive-mode-settings.global-ticking-chunk-count-target", 4000);
        large.put("proactive-mode-settings.global-non-ticking-chunk-count-target", 5000);
        large.put("world-settings.default.simulation-distance.max-simulation-distance", 8);
        large.put("world-settings.default.view-distance.max-view-distance", 12);
        PRESETS.put("large-network", large);

        // Performance-first is the only preset using reactive mode and the only one setting a
        // variance threshold, and it has the lowest caps, 8 view and 6 simulation.
        Map<String, Object> performance = new LinkedHashMap<>();
        performance.put("adjustment-mode", "reactive");
        performance.put("reactive-mode-settings.increase-mspt-threshold", 35.0);
        performance.put("reactive-mode-settings.decrease-mspt-threshold", 42.0);
        performance.put("reactive-mode-settings.max-decrease-step", 3);
        performance.put("reactive-mode-settings.prioritize-simulation-distance", true);
        performance.put("reactive-mode-settings.mspt-tracker-settings.mspt-variance.variance-threshold", 6.0);
        performance.put("world-settings.default.simulation-distance.max-simulation-distance", 6);
        performance.put("world-settings.default.view-distance.max-view-distance", 8);
        PRESETS.put("performance-first", performance);
    }
}
