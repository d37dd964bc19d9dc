/*
 * Adjusts each world's view and simulation distance. tick runs every server tick: it samples MSPT,
 * feeds the diagnostics recorder, pre-generator and predictive pre-loader, once a second runs the
 * housekeeping (chunk-generation safeguard, AFK players, schedule, end of startup grace), and every
 * ticks-per-check ticks adjusts the worlds: reactive follows MSPT, proactive the weighted chunk
 * counts against the global targets, mixed takes the lower of both. Every distance the engine sets
 * goes through setDistances, which remembers it; a world whose distance was changed by something
 * else since is left alone until clearContested.
 */
package dev.welmetor.viewdistancetweaks.engine;

import dev.welmetor.viewdistancetweaks.config.VdtConfig;
import dev.welmetor.viewdistancetweaks.util.SchedulerAdapter;

import java.time.LocalDate;
import java.time.LocalTime;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * One engine serves all worlds. The MSPT step, passedChecks and the proactive steps are global,
 * while each world's result is clamped by its own limits. The engine builds the preloader,
 * recorder, relief, AFK tracker and pre-generator and hands them out through the accessors at the
 * end.
 */
public final class DistanceEngine {

    private final JavaPlugin plugin;
    private final VdtConfig config;
    private final MsptTracker msptTracker;
    private final PerWorldMsptTracker perWorldMspt;
    private final VectorPreloader preloader;
    private final DiagnosticsRecorder diagnostics;
    private final ChunkGenTracker chunkGenTracker = new ChunkGenTracker();
    private final EmergencyRelief emergencyRelief;
    private final AfkTracker afkTracker;
    private final PreGenerator preGenerator;

    /** World name -> {view, simulation} as the engine last set them. */
    private final Map<String, int[]> lastSet = new ConcurrentHashMap<>();
    /**
     * Holds worlds found changed from outside; adjust skips them until clearContested.
     */
    private final Set<String> contested = ConcurrentHashMap.newKeySet();
    private final Set<UUID> afkPlayers = new HashSet<>();
    /**
     * Counts, per world, the seconds in a row without a safeguard trigger while relief is active;
     * reaching EmergencyRelief.CALM_SECONDS releases the relief.
     */
    private final Map<String, Integer> calmSeconds = new ConcurrentHashMap<>();
    /**
     * Counts ticks since the last adjust, and only advances once startup grace is over.
     */
    private int tickCounter;
    private int secondCounter;
    /**
     * Counts low-MSPT checks in a row. A check above the decrease threshold or between the two
     * thresholds resets it, and an unsteady low check leaves it unchanged.
     */
    private int passedChecks;
    /**
     * While this is above zero, tick returns before it reaches adjust.
     */
    private int graceTicksLeft;
    private boolean scheduleArmed;
    /** Schedule entry -> the day it last ran, so each entry runs once a day. */
    private final Map<String, LocalDate> scheduleRunDay = new ConcurrentHashMap<>();

    public DistanceEngine(JavaPlugin plugin, VdtConfig config, MsptTracker msptTracker,
                          SchedulerAdapter scheduler, PerWorldMsptTracker perWorldMspt) {
        this.plugin = plugin;
        this.config = config;
        this.msptTracker = msptTracker;
        this.perWorldMspt = perWorldMspt;
        this.preloader = new VectorPreloader(plugin, config, msptTracker, scheduler);
        this.diagnostics = new DiagnosticsRecorder(plugin, config, msptTracker, this);
        this.emergencyRelief = new EmergencyRelief(plugin, this);
        this.afkTracker = new AfkTracker(plugin);
        this.preGenerator = new PreGenerator(plugin, config, msptTracker);
    }

    public void tick() {
        // MSPT sampling, diagnostics and the pre-generator run even when the plugin is disabled;
        // only the steps after the enabled check stop.
        msptTracker.sample();
        diagnostics.tick();
        preGenerator.tick();
        if (!config.pluginEnabled) return;
        preloader.tick();
        // Twenty ticks count as a second, so housekeeping follows the tick count, not wall-clock
        // time.
        if (++secondCounter >= 20) {
            secondCounter = 0;
            everySecond();
        }
        if (graceTicksLeft > 0) {
            // Grace ends on the tick the counter reaches zero. That tick still returns, and
            // counting toward adjust starts on the next one.
            if (--graceTicksLeft == 0) {
                plugin.getLogger().info("Startup grace is over - distances are adjusted normally now.");
                diagnostics.action("startup grace ended");
            }
            return;
        }
        // Math.max(1, ...) makes a ticks-per-check of zero or below mean a check on every tick.
        if (++tickCounter >= Math.max(1, config.ticksPerCheck)) {
            tickCounter = 0;
            adjust();
        }
    }

    /** Holds the configured start distances for the grace period; adjust does not run meanwhile. */
    public void applyStartupGrace() {
        // Sixty seconds give 1200 ticks; zero seconds still give one tick of grace.
        graceTicksLeft = Math.max(1, config.startupGraceSeconds * 20);
        for (World world : Bukkit.getWorlds()) {
            // The distances go through setDistances, so they are remembered as the engine's own
            // and do not make the world contested.
            setDistances(world, config.startupGraceViewDistance, config.startupGraceSimDistance, "startup grace");
        }
        plugin.getLogger().info("Startup grace: view " + config.startupGraceViewDistance + ", simulation "
                + config.startupGraceSimDistance + " for " + config.startupGraceSeconds + " seconds.");
    }

    public int graceSecondsLeft() {
        // Rounds up: 21 ticks show 2 seconds, 1 tick shows 1 and 0 ticks show 0.
        return (graceTicksLeft + 19) / 20;
    }

    /** From now on the schedule entries ("HH:mm profile") switch the profile when their minute comes. */
    public void armSchedule() {
        scheduleArmed = true;
    }

    private void everySecond() {
        chunkGenerationSafeguard();
        for (Player player : Bukkit.getOnlinePlayers()) {
            // With AFK disabled every player counts as not AFK, so players marked AFK get their
            // normal distance on the next second.
            boolean afk = config.afkEnabled && afkTracker.isAfk(player);
            // applyTo runs only when a player's AFK state changes, not every second.
            if (afk != afkPlayers.contains(player.getUniqueId())) {
                if (afk) afkPlayers.add(player.getUniqueId()); else afkPlayers.remove(player.getUniqueId());
                applyTo(player);
            }
        }
        if (scheduleArmed && config.scheduleEnabled) runSchedule(LocalDate.now(), LocalTime.now());
    }

    void runSchedule(LocalDate day, LocalTime now) {
        // The minute text looks like "04:00" and must equal the entry's first word exactly, so
        // "4:00" never matches.
        String minute = String.format("%02d:%02d", now.getHour(), now.getMinute());
        for (String entry : config.scheduleEntries) {
            String[] parts = entry.trim().split("\\s+");
            // Malformed entries, other minutes and entries that already ran today are skipped. put
            // stores today and returns the previous day, so only the first call in the matching
            // minute goes on. An entry naming no profile is also marked as run for the day.
            if (parts.length != 2 || !parts[0].equals(minute) || day.equals(scheduleRunDay.put(entry, day))) continue;
            if (config.applyProfile(parts[1], plugin.getLogger())) {
                plugin.getLogger().info("Schedule: profile " + parts[1] + " is active from " + minute + ".");
                diagnostics.action("schedule switched to profile " + parts[1]);
            } else {
                plugin.getLogger().warning("Schedule entry '" + entry + "' names no profile in config.yml.");
            }
        }
    }

    private void chunkGenerationSafeguard() {
        // drain empties the counts and runs once a second, so each rate is the number of new
        // chunks in about the last second.
        Map<String, Integer> perSecond = chunkGenTracker.drain();
        double mspt = msptTracker.getAverageMspt();
        for (World world : Bukkit.getWorlds()) {
            int rate = perSecond.getOrDefault(world.getName(), 0);
            // All three conditions must hold. With the defaults (threshold 8, min-mspt 30), 12 new
            // chunks at 35 MSPT trigger the safeguard, while 12 at 25 MSPT do not.
            if (config.chunkGenSafeguardEnabled && rate > config.chunkGenThreshold && mspt > config.chunkGenMinMspt) {
                // Every trigger restarts the calm count from zero.
                calmSeconds.put(world.getName(), 0);
                // A negative emergency-view-distance means the world's own min-view-distance.
                int emergency = config.emergencyViewDistance < 0
                        ? config.getSettings(world.getName()).minViewDistance : config.emergencyViewDistance;
                emergencyRelief.engage(world, emergency, rate, mspt);
            } else if (emergencyRelief.isActive(world)
                    && calmSeconds.merge(world.getName(), 1, Integer::sum) >= EmergencyRelief.CALM_SECONDS) {
                emergencyRelief.release(world);
            }
        }
    }

    private void adjust() {
        double mspt = msptTracker.getAverageMspt();
        // Mixed turns on both parts; "proactive" and "reactive" each turn on only their own.
        boolean reactive = !config.adjustmentMode.equals("proactive");
        boolean proactive = !config.adjustmentMode.equals("reactive");

        int reactiveStep = 0;
        if (reactive) {
            if (mspt > config.decreaseMsptThreshold) {
                passedChecks = 0;
                // band is the gap between the two thresholds, never below 1.
                double band = Math.max(1.0, config.decreaseMsptThreshold - config.increaseMsptThreshold);
                // The step grows by one for each band above the decrease threshold, capped by
                // max-decrease-step (at least 1). With 30 and 45 the band is 15, and MSPT 70 gives
                // 1 + 25/15 = 2, so -1 with a cap of 1 and -2 with a cap of 3.
                reactiveStep = -Math.min(Math.max(1, config.maxDecreaseStep),
                        1 + (int) ((mspt - config.decreaseMsptThreshold) / band));
            } else if (mspt < config.increaseMsptThreshold) {
                boolean unsteady = config.msptVarianceEnabled
                        && msptTracker.getMsptStdDev() > config.msptVarianceThreshold;
                // An increase needs passed-checks-for-increase low checks in a row. With the
                // defaults, 15 checks of 200 ticks each make 3000 ticks of low MSPT.
                if (!unsteady && ++passedChecks >= config.passedChecksForIncrease) {
                    passedChecks = 0;
                    reactiveStep = 1;
                }
            } else {
                passedChecks = 0;
            }
        }

        int simStep = 0;
        int viewStep = 0;
        if (proactive) {
            double ticking = 0, nonTicking = 0, tickingGrown = 0, nonTickingGrown = 0;
            for (World world : Bukkit.getWorlds()) {
                int[] counts = countChunks(world, config.getSettings(world.getName()));
                // This is the area ratio of a square of side 2d+1 when d grows by one; d = 4 gives
                // (11/9)^2 ≈ 1.49.
                double simGrowth = square((2.0 * world.getSimulationDistance() + 3) / (2.0 * world.getSimulationDistance() + 1));
                double viewGrowth = square((2.0 * world.getViewDistance() + 3) / (2.0 * world.getViewDistance() + 1));
                ticking += counts[0];
                nonTicking += counts[1];
                tickingGrown += counts[0] * simGrowth;
                // The grown non-ticking total is the current non-ticking count plus the extra ring
                // that one more view step would add around all loaded chunks.
                nonTickingGrown += counts[1] + (counts[0] + counts[1]) * (viewGrowth - 1);
            }
            // Each step is -1 when the world totals are already over target, +1 when even the
            // grown total fits, and 0 otherwise. The same step then applies to every world.
            simStep = ticking > config.globalTickingChunkTarget ? -1 : tickingGrown <= config.globalTickingChunkTarget ? 1 : 0;
            viewStep = nonTicking > config.globalNonTickingChunkTarget ? -1 : nonTickingGrown <= config.globalNonTickingChunkTarget ? 1 : 0;
        }

        for (World world : Bukkit.getWorlds()) {
            if (isContested(world)) continue;
            VdtConfig.WorldSettings s = config.getSettings(world.getName());
            int view = world.getViewDistance();
            int sim = world.getSimulationDistance();
            int reactiveView = view;
            int reactiveSim = sim;
            // With prioritize-simulation-distance, simulation falls first and view takes only the
            // part simulation could not absorb. For example, sim 3 with min 2 and step -2 gives
            // sim 2 and view - 1.
            if (reactiveStep < 0 && config.prioritizeSimulationDistance) {
                reactiveSim = Math.max(s.minSimDistance, sim + reactiveStep);
                reactiveView = view + Math.min(0, sim + reactiveStep - s.minSimDistance);
            } else {
                reactiveView = view + reactiveStep;
                reactiveSim = sim + reactiveStep;
            }
            // Mixed takes the lower of the reactive and proactive results; a single mode uses its
            // own result.
            int newView = reactive && proactive ? Math.min(reactiveView, view + viewStep) : reactive ? reactiveView : view + viewStep;
            int newSim = reactive && proactive ? Math.min(reactiveSim, sim + simStep) : reactive ? reactiveSim : sim + simStep;
            newView = clamp(newView, s.minViewDistance, s.maxViewDistance);
            newSim = clamp(newSim, s.minSimDistance, s.maxSimDistance);
            // A lowered view is raised back to the smaller of the current view and the largest
            // client view distance. From view 10 to 8, a client at 12 keeps 10 and a client at 9
            // gives 9.
            if (s.neverReduceBelowPlayers && newView < view) {
                int wanted = 0;
                for (Player p : world.getPlayers()) wanted = Math.max(wanted, p.getClientViewDistance());
                newView = Math.max(newView, Math.min(view, wanted));
            }
            // While relief is active the view distance stays as it is, but the simulation distance
            // can still change.
            if (emergencyRelief.isActive(world)) newView = view;
            // setDistances runs only when a value changes, so unchanged worlds produce no log line
            // or action.
            if (newView != view || newSim != sim) {
                setDistances(world, newView, newSim, String.format("MSPT %.1f", mspt));
            }
        }
    }

    private boolean isContested(World world) {
        if (contested.contains(world.getName())) return true;
        int[] last = lastSet.get(world.getName());
        // A world with nothing remembered, whether new or just after clearContested, is never
        // counted as contested.
        if (last == null || (last[0] == world.getViewDistance() && last[1] == world.getSimulationDistance())) return false;
        // After this, the contains check above returns early, so the warning is logged once per
        // world.
        contested.add(world.getName());
        plugin.getLogger().warning("The distances of " + world.getName() + " were changed by something else (view "
                + world.getViewDistance() + ", simulation " + world.getSimulationDistance()
                + ") - leaving that world alone until /vdt reload.");
        return true;
    }

    /** Forgets the worlds left alone because something else changed their distances. */
    public void clearContested() {
        contested.clear();
        // lastSet is cleared too, so the current distances are not compared against values
        // remembered before the reset.
        lastSet.clear();
    }

    /** Sets a world's distances, remembers them as the engine's own and passes them on to its players. */
    void setDistances(World world, int view, int sim, String reason) {
        int oldView = world.getViewDistance();
        int oldSim = world.getSimulationDistance();
        world.setViewDistance(view);
        world.setSimulationDistance(sim);
        // The map stores what the world reports after setting, not the requested numbers, so a
        // value the server adjusts still matches in isContested.
        lastSet.put(world.getName(), new int[] {world.getViewDistance(), world.getSimulationDistance()});
        // Every player in the world is updated again, with AFK players keeping their cap.
        for (Player player : world.getPlayers()) applyTo(player);
        if (oldView != view || oldSim != sim) {
            String text = world.getName() + ": view " + oldView + " -> " + view + ", simulation " + oldSim + " -> " + sim + " (" + reason + ")";
            plugin.getLogger().info(text);
            diagnostics.action(text);
        }
    }

    /** Gives the player the distances of his world, or the AFK view distance while he is AFK. */
    public void applyTo(Player player) {
        World world = player.getWorld();
        int view = world.getViewDistance();
        // The AFK view distance only caps the view and never raises it.
        if (afkPlayers.contains(player.getUniqueId())) view = Math.min(view, config.afkViewDistance);
        player.setViewDistance(view);
        // A player's simulation distance never exceeds the view distance he was given.
        player.setSimulationDistance(Math.min(world.getSimulationDistance(), view));
    }

    /** Drops what the engine keeps about a player who left. */
    public void forget(Player player) {
        preloader.forget(player.getUniqueId());
        afkPlayers.remove(player.getUniqueId());
    }

    /** Loaded chunks of the world, {ticking, non-ticking}, each multiplied by the world's chunk-weight. */
    public int[] countChunks(World world, VdtConfig.WorldSettings settings) {
        int ticking = 0;
        int all = 0;
        for (Chunk chunk : world.getLoadedChunks()) {
            all++;
            Chunk.LoadLevel level = chunk.getLoadLevel();
            if (level == Chunk.LoadLevel.TICKING || level == Chunk.LoadLevel.ENTITY_TICKING) ticking++;
        }
        // Both counts are weighted and rounded separately; with weight 1.5, 5 ticking chunks give
        // 7.5, which rounds to 8.
        return new int[] {(int) Math.round(ticking * settings.chunkWeight), (int) Math.round((all - ticking) * settings.chunkWeight)};
    }

    private static int clamp(int value, int min, int max) {
        // When min is above max, min wins.
        return Math.max(min, Math.min(max, value));
    }

    private static double square(double v) {
        return v * v;
    }

    public PerWorldMsptTracker perWorldMspt() { return perWorldMspt; }
    public DiagnosticsRecorder diagnostics() { return diagnostics; }
    public ChunkGenTracker chunkGenTracker() { return chunkGenTracker; }
    public EmergencyRelief emergencyRelief() { return emergencyRelief; }
    public AfkTracker afkTracker() { return afkTracker; }
    public PreGenerator preGenerator() { return preGenerator; }
}
