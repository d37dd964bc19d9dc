/*
 * The settings every part reads, in public fields, filled from config.yml by load. applyProfile
 * lays profiles.NAME over the base file and refills the fields from the result; "normal" refills
 * them from the base file alone. activeProfile survives load, so a reload keeps the profile.
 */
package dev.welmetor.viewdistancetweaks.config;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Every setting lives in a public field that read refills from one section. base is the loaded
 * file, current is the section read last (the base file or a base-plus-profile merge), and worlds
 * caches per-world limits until the next read.
 */
public final class VdtConfig {

    /** Limits of one world: world-settings.NAME, key by key falling back to world-settings.default. */
    public static final class WorldSettings {
        /**
         * Each limit comes from the world's own section, else world-settings.default, else the
         * built-in value (2 and 10 for simulation, 2 and 12 for view).
         */
        public int minSimDistance;
        public int maxSimDistance;
        public int minViewDistance;
        public int maxViewDistance;
        /**
         * DistanceEngine.countChunks multiplies both chunk counts of the world by this value; the
         * default is 1.0.
         */
        public double chunkWeight;
        /**
         * When true, the engine does not lower the view distance below the largest client view
         * distance among the world's players, and it never raises it above the current value for
         * that reason.
         */
        public boolean neverReduceBelowPlayers;
    }

    public boolean pluginEnabled;
    public String adjustmentMode;
    /**
     * read never assigns this field; only applyProfile does. load therefore leaves the last
     * applied profile's name in place.
     */
    public String activeProfile = "normal";
    public int ticksPerCheck;
    public int passedChecksForIncrease;
    public double increaseMsptThreshold;
    public double decreaseMsptThreshold;
    public int maxDecreaseStep;
    public boolean prioritizeSimulationDistance;
    public int collectionPeriod;
    public boolean msptVarianceEnabled;
    public double msptVarianceThreshold;
    public int globalTickingChunkTarget;
    public int globalNonTickingChunkTarget;
    public boolean startupGraceEnabled;
    public int startupGraceSeconds;
    public int startupGraceViewDistance;
    public int startupGraceSimDistance;
    public boolean scheduleEnabled;
    /**
     * The list is empty until read replaces it with the result of getStringList.
     */
    public List<String> scheduleEntries = new ArrayList<>();
    public boolean chunkGenSafeguardEnabled;
    public int chunkGenThreshold;
    public int emergencyViewDistance;
    public double chunkGenMinMspt;
    public boolean preloadEnabled;
    public int preloadTickInterval;
    public double preloadPauseAboveMspt;
    public int preloadMaxChunksPerCycle;
    public int preloadLookaheadChunks;
    public double preloadMinSpeed;
    public boolean preloadBlendLookDirection;
    public boolean preloadAllowGeneration;
    public boolean memorySafeguardEnabled;
    public double memoryMinFreePercent;
    public boolean afkEnabled;
    public int afkViewDistance;
    public int pregenChunksPerTick;
    public double pregenMaxMspt;
    public boolean diagnosticsEnabled;
    public String reportUrl;
    public boolean reportDailyEnabled;
    public String reportDailyTime;
    public boolean updateCheckerEnabled;
    public boolean autoUpdateEnabled;
    public List<String> autoUpdateAcceptedTypes = new ArrayList<>();
    public boolean autoUpdateRequireMatchingGameVersion;

    /**
     * base starts as an empty YAML section, so before load profileNames gives only "normal" and
     * applyProfile finds no profile other than "normal".
     */
    private ConfigurationSection base = new YamlConfiguration();
    /**
     * current starts as base; read points it at the section just read, so worldValue draws from
     * the same source as the fields.
     */
    private ConfigurationSection current = base;
    /**
     * The cache is cleared by every read, so per-world limits always match the section read last.
     */
    private final Map<String, WorldSettings> worlds = new ConcurrentHashMap<>();

    public void load(FileConfiguration file, Logger logger) {
        // base is replaced before read, so later profile merges start from this file.
        base = file;
        read(file, logger);
    }

    /** Applies profiles.NAME over the base settings ("normal": the base alone); false when there is no such profile. */
    public boolean applyProfile(String name, Logger logger) {
        // "normal" skips the profiles lookup and rereads base alone, so a profiles.normal section
        // is never applied.
        if (name.equals("normal")) {
            read(base, logger);
            activeProfile = name;
            return true;
        }
        ConfigurationSection profile = base.getConfigurationSection("profiles." + name);
        if (profile == null) {
            return false;
        }
        // Base leaves are copied first and profile leaves then overwrite the same paths. For
        // example, a base max-view-distance of 12 and a profile value of 8 give 8, and keys found
        // only in the base keep their base values.
        YamlConfiguration merged = new YamlConfiguration();
        copyLeaves(base, merged);
        copyLeaves(profile, merged);
        read(merged, logger);
        activeProfile = name;
        // Only switches to a named profile are logged; "normal" returns above without a log line.
        logger.info("Profile '" + name + "' applied.");
        return true;
    }

    /** "normal" and the names under profiles. */
    public List<String> profileNames() {
        // The list is mutable, holds "normal" first and then the top-level keys under profiles,
        // without their nested keys.
        List<String> names = new ArrayList<>(List.of("normal"));
        ConfigurationSection profiles = base.getConfigurationSection("profiles");
        if (profiles != null) names.addAll(profiles.getKeys(false));
        return names;
    }

    private static void copyLeaves(ConfigurationSection from, ConfigurationSection to) {
        // getKeys(true) lists paths at every depth. Values that are Maps are skipped, and every
        // other value is set at the same full path in the target.
        for (String key : from.getKeys(true)) {
            Object value = from.get(key);
            if (!(value instanceof Map)) to.set(key, value);
        }
    }

    public WorldSettings getSettings(String world) {
        // computeIfAbsent builds the settings once per world name. Later calls return the same
        // object until read clears the map.
        return worlds.computeIfAbsent(world, name -> {
            WorldSettings s = new WorldSettings();
            s.minSimDistance = worldInt(name, "simulation-distance.min-simulation-distance", 2);
            s.maxSimDistance = worldInt(name, "simulation-distance.max-simulation-distance", 10);
            s.minViewDistance = worldInt(name, "view-distance.min-view-distance", 2);
            s.maxViewDistance = worldInt(name, "view-distance.max-view-distance", 12);
            // Any YAML number is accepted, so an integer 2 becomes 2.0.
            s.chunkWeight = ((Number) worldValue(name, "chunk-weight", 1.0)).doubleValue();
            s.neverReduceBelowPlayers = (Boolean) worldValue(name, "never-reduce-below-players", false);
            return s;
        });
    }

    private int worldInt(String world, String key, int def) {
        // The value is read as a Number and then passed through intValue, so 10.7 in the file
        // gives 10.
        return ((Number) worldValue(world, key, def)).intValue();
    }

    private Object worldValue(String world, String key, Object def) {
        // The world's own key is used when present; otherwise the default section's key, then def.
        // A world that sets only max-view-distance 8 gets 8 there and takes every other limit from
        // default.
        Object own = current.get("world-settings." + world + "." + key);
        return own != null ? own : current.get("world-settings.default." + key, def);
    }

    private void read(ConfigurationSection c, Logger logger) {
        // current and the cache are updated first, so any getSettings call after read uses this
        // section.
        current = c;
        worlds.clear();
        pluginEnabled = c.getBoolean("enabled", true);
        adjustmentMode = c.getString("adjustment-mode", "mixed");
        // Any mode other than these three is logged and replaced by "mixed", so the engine's mode
        // checks only ever see reactive, proactive or mixed.
        if (!Set.of("reactive", "proactive", "mixed").contains(adjustmentMode)) {
            logger.warning("adjustment-mode '" + adjustmentMode + "' is not reactive, proactive or mixed - using mixed.");
            adjustmentMode = "mixed";
        }
        // From here on, each field is read from its path, and the given default is used when the
        // key is missing.
        ticksPerCheck = c.getInt("ticks-per-check", 200);
        passedChecksForIncrease = c.getInt("passed-checks-for-increase", 15);
        increaseMsptThreshold = c.getDouble("reactive-mode-settings.increase-mspt-threshold", 30.0);
        decreaseMsptThreshold = c.getDouble("reactive-mode-settings.decrease-mspt-threshold", 45.0);
        maxDecreaseStep = c.getInt("reactive-mode-settings.max-decrease-step", 1);
        prioritizeSimulationDistance = c.getBoolean("reactive-mode-settings.prioritize-simulation-distance", false);
        collectionPeriod = c.getInt("reactive-mode-settings.mspt-tracker-settings.collection-period", 200);
        msptVarianceEnabled = c.getBoolean("reactive-mode-settings.mspt-tracker-settings.mspt-variance.enabled", true);
        msptVarianceThreshold = c.getDouble("reactive-mode-settings.mspt-tracker-settings.mspt-variance.variance-threshold", 4.0);
        globalTickingChunkTarget = c.getInt("proactive-mode-settings.global-ticking-chunk-count-target", 6000);
        globalNonTickingChunkTarget = c.getInt("proactive-mode-settings.global-non-ticking-chunk-count-target", 7000);
        startupGraceEnabled = c.getBoolean("startup-grace.enabled", true);
        startupGraceSeconds = c.getInt("startup-grace.duration-seconds", 60);
        startupGraceViewDistance = c.getInt("startup-grace.view-distance", 6);
        startupGraceSimDistance = c.getInt("startup-grace.simulation-distance", 4);
        scheduleEnabled = c.getBoolean("schedule.enabled", false);
        // getStringList gives an empty list when the key is missing, so an absent schedule has no
        // entries.
        scheduleEntries = c.getStringList("schedule.entries");
        chunkGenSafeguardEnabled = c.getBoolean("chunk-generation-safeguard.enabled", true);
        chunkGenThreshold = c.getInt("chunk-generation-safeguard.chunks-per-second-threshold", 8);
        emergencyViewDistance = c.getInt("chunk-generation-safeguard.emergency-view-distance", 8);
        chunkGenMinMspt = c.getDouble("chunk-generation-safeguard.min-mspt", 30.0);
        preloadEnabled = c.getBoolean("preload.enabled", true);
        preloadTickInterval = c.getInt("preload.tick-interval", 20);
        preloadPauseAboveMspt = c.getDouble("preload.pause-above-mspt", 40.0);
        preloadMaxChunksPerCycle = c.getInt("preload.max-chunks-per-cycle", 40);
        preloadLookaheadChunks = c.getInt("preload.lookahead-chunks", 6);
        preloadMinSpeed = c.getDouble("preload.min-speed", 0.3);
        preloadBlendLookDirection = c.getBoolean("preload.blend-look-direction", true);
        preloadAllowGeneration = c.getBoolean("preload.allow-generation", false);
        memorySafeguardEnabled = c.getBoolean("memory-safeguard.enabled", true);
        memoryMinFreePercent = c.getDouble("memory-safeguard.min-free-percent", 15.0);
        afkEnabled = c.getBoolean("afk.enabled", true);
        afkViewDistance = c.getInt("afk.view-distance", 2);
        pregenChunksPerTick = c.getInt("pre-generator.chunks-per-tick", 4);
        pregenMaxMspt = c.getDouble("pre-generator.max-mspt", 40.0);
        diagnosticsEnabled = c.getBoolean("diagnostics.enabled", true);
        // Without a configured URL, reportUrl is the empty string.
        reportUrl = c.getString("report-upload.url", "");
        reportDailyEnabled = c.getBoolean("report-upload.daily.enabled", false);
        reportDailyTime = c.getString("report-upload.daily.time", "04:00");
        updateCheckerEnabled = c.getBoolean("update-notify.enabled", true);
        autoUpdateEnabled = c.getBoolean("update-notify.auto-update", false);
        autoUpdateAcceptedTypes = c.getStringList("update-notify.accepted-types");
        autoUpdateRequireMatchingGameVersion = c.getBoolean("update-notify.require-matching-game-version", true);
    }
}
