/*
 * Boots the plugin and ties its parts together. onEnable builds the scheduler adapter and the
 * engine-side objects around one shared VdtConfig, loads configuration through
 * reloadConfiguration, starts the per-tick engine loop and the daily-report poll, then applies
 * startup grace and the schedule when the plugin is enabled and registers the command, listeners
 * and optional integrations. reloadConfiguration is the one path for loading config: it upgrades
 * config.yml on disk, re-reads it, re-applies the active profile and then refreshes the running
 * objects, so it serves both startup and later reloads. onDisable cancels the scheduler's tasks
 * before restoring emergency relief and shutting down the pre-generator and per-world tracker.
 */
package dev.welmetor.viewdistancetweaks;

import dev.welmetor.viewdistancetweaks.command.VdtCommand;
import dev.welmetor.viewdistancetweaks.config.ConfigUpgrader;
import dev.welmetor.viewdistancetweaks.config.Messages;
import dev.welmetor.viewdistancetweaks.config.VdtConfig;
import dev.welmetor.viewdistancetweaks.engine.DistanceEngine;
import dev.welmetor.viewdistancetweaks.engine.FixedViewListener;
import dev.welmetor.viewdistancetweaks.engine.MsptTracker;
import dev.welmetor.viewdistancetweaks.engine.PerWorldMsptTracker;
import dev.welmetor.viewdistancetweaks.integration.AutoUpdater;
import dev.welmetor.viewdistancetweaks.integration.UpdateChecker;
import dev.welmetor.viewdistancetweaks.integration.VdtPlaceholderExpansion;
import dev.welmetor.viewdistancetweaks.metrics.BStatsSetup;
import dev.welmetor.viewdistancetweaks.report.ReportService;
import dev.welmetor.viewdistancetweaks.util.SchedulerAdapter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalTime;
import java.util.Objects;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

public final class ViewDistanceTweaks extends JavaPlugin {

    /**
     * Passed unchanged to BStatsSetup.setup near the end of onEnable.
     */
    private static final int BSTATS_ID = 32343;
    /** Modrinth project ID for the update checker. */
    public static final String MODRINTH_PROJECT_ID = "your-modrinth-project-id";
    /** 6 hours in ticks. */
    private static final long UPDATE_RECHECK_TICKS = 432000L;

    /**
     * Built with the plugin object rather than in onEnable, so these two are never null; the same
     * VdtConfig instance is handed to every component, and reloadConfiguration refills it through
     * load, so they all see new values without being rebuilt.
     */
    private final VdtConfig config = new VdtConfig();
    private final Messages messages = new Messages();

    /**
     * These fields stay null until onEnable assigns them, which is why onDisable and
     * reloadConfiguration null-check scheduler, engine and perWorldMspt.
     */
    private MsptTracker msptTracker;
    private PerWorldMsptTracker perWorldMspt;
    private DistanceEngine engine;
    private UpdateChecker updateChecker;
    private AutoUpdater autoUpdater;
    private SchedulerAdapter scheduler;
    private ReportService reports;

    @Override
    public void onEnable() {
        // Writes the bundled config.yml only when none exists, so a fresh install has a file on
        // disk before upgradeConfigFile and reloadConfig read it.
        saveDefaultConfig();

        // ── Platform scheduler, shared by every repeating task ──────────────
        this.scheduler = new SchedulerAdapter(this);

        // ── Core objects ─────────────────────────────────────────────────────
        this.msptTracker = new MsptTracker(config);
        this.perWorldMspt = new PerWorldMsptTracker(this, config);
        // Construction order matters: the engine takes the trackers and the scheduler, and the
        // report service takes the engine's diagnostics recorder, so each must exist before the
        // next line.
        this.engine = new DistanceEngine(this, config, msptTracker, scheduler, perWorldMspt);
        this.updateChecker = new UpdateChecker(this, config, MODRINTH_PROJECT_ID, scheduler);
        this.autoUpdater = new AutoUpdater(this, updateChecker);
        this.reports = new ReportService(this, config, scheduler, engine.diagnostics());

        // ── Config + messages ────────────────────────────────────────────────
        reloadConfiguration();

        // ── Repeating tasks ──────────────────────────────────────────────────
        scheduler.runRepeating(engine::tick, 1L, 1L);
        // Start the diagnostics recorder with the platform name when either
        // diagnostics or the daily report needs it.
        if (config.diagnosticsEnabled || config.reportDailyEnabled) {
            // The flags tested here were filled by reloadConfiguration just above, so they reflect
            // the current config.yml.
            engine.diagnostics().start(scheduler.platformName());
        }
        // Checks every 600 ticks whether the daily report is due.
        scheduler.runRepeating(reports::tickDaily, 600L, 600L);

        // ── Startup grace ────────────────────────────────────────────────────
        if (config.pluginEnabled && config.startupGraceEnabled) {
            // Runs after the per-tick engine task is scheduled but before the schedule is armed,
            // and only while the plugin is switched on in config.
            engine.applyStartupGrace();
        }

        // ── Schedule ─────────────────────────────────────────────────────────
        if (config.pluginEnabled) {
            engine.armSchedule();
        }

        // ── Commands ─────────────────────────────────────────────────────────
        VdtCommand commandHandler =
                new VdtCommand(this, config, messages, msptTracker, engine, updateChecker, autoUpdater);
        // getCommand returns null when the command is not declared in plugin.yml; requireNonNull
        // turns that into an immediate NullPointerException during enable instead of a command
        // that silently does nothing.
        Objects.requireNonNull(getCommand("vdt")).setExecutor(commandHandler);
        Objects.requireNonNull(getCommand("vdt")).setTabCompleter(commandHandler);

        // ── Listeners ────────────────────────────────────────────────────────
        Bukkit.getPluginManager().registerEvents(new FixedViewListener(scheduler, engine), this);
        // Registered against this plugin, so Bukkit drops the listener when the plugin is
        // disabled.
        Bukkit.getPluginManager().registerEvents(engine.chunkGenTracker(), this);
        // Called again on every reloadConfiguration.
        engine.afkTracker().hookEssentials();

        // loadState returns true when saved pre-generation progress was found; the log then
        // reports the world and the processed/total chunk counts from that restored state.
        if (engine.preGenerator().loadState()) {
            getLogger().info("Resumed interrupted pre-generation for " +
                    engine.preGenerator().world() + " at " + engine.preGenerator().processedCount() +
                    "/" + engine.preGenerator().totalChunks() + " chunks.");
        }

        // ── Optional integrations ────────────────────────────────────────────
        if (Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null) {
            new VdtPlaceholderExpansion(this, config, msptTracker, engine).register();
            getLogger().info("PlaceholderAPI integration enabled.");
        } else {
            getLogger().info("PlaceholderAPI not found - placeholders disabled.");
        }

        // ── bStats ───────────────────────────────────────────────────────────
        BStatsSetup.setup(this, BSTATS_ID, config, msptTracker, engine);

        // ── Update checker (one run now, then every 6 hours) ─────────────────
        if (config.updateCheckerEnabled) {
            // One check right away, then every 432000 ticks, which is 6 × 3600 × 20, six hours at
            // 20 ticks per second.
            runUpdateCheck();
            scheduler.runRepeating(this::runUpdateCheck, UPDATE_RECHECK_TICKS, UPDATE_RECHECK_TICKS);
        }

        getLogger().info("ViewDistanceTweaks started. Mode: " + config.adjustmentMode
                + " | Plugin active: " + config.pluginEnabled
                + " | Platform: " + scheduler.platformName());
    }

    @Override
    public void onDisable() {
        // Any field may still be null if onEnable stopped early. Cancelling the scheduler first
        // stops the repeating engine tick before the engine's state is restored and shut down.
        if (scheduler != null) scheduler.cancelAll();
        if (engine != null) engine.diagnostics().stop();
        if (engine != null) {
            engine.clearContested();
            // The same restoreAll call reloadConfiguration makes on each reload.
            engine.emergencyRelief().restoreAll();
            engine.preGenerator().shutdown();
        }
        if (perWorldMspt != null) perWorldMspt.shutdown();
        getLogger().info("ViewDistanceTweaks disabled.");
    }

    private void runUpdateCheck() {
        // Checked on every run because the six-hour task stays scheduled after a reload that turns
        // the checker off; it then just returns.
        if (!config.updateCheckerEnabled) return;
        // Off the main thread.
        scheduler.runAsync(() -> {
            updateChecker.checkForUpdates();
            // Auto-update only follows a check that found a newer release; getFile is the running
            // plugin jar, which autoUpdater.run receives as its target.
            if (config.autoUpdateEnabled && updateChecker.isNewerAvailable()) {
                autoUpdater.logResult(autoUpdater.run(getFile()));
            }
        });
    }

    /** The report service, for the command and the reload. */
    public ReportService reports() {
        return reports;
    }

    /** Platform scheduler adapter access. */
    public SchedulerAdapter scheduler() {
        return scheduler;
    }

    /** The running plugin jar. */
    public File pluginJar() { return getFile(); }

    /**
     * Bring an existing config.yml up to the format this version ships.
     *
     * <p>Runs before {@link #reloadConfig()}. A file that cannot be upgraded
     * is left as it was.
     */
    private void upgradeConfigFile() {
        String shipped;
        // A missing bundled resource or a read error skips the upgrade and leaves config.yml as it
        // is.
        try (InputStream in = getResource("config.yml")) {
            if (in == null) return;
            shipped = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            getLogger().warning("Could not read the bundled config.yml: " + e.getMessage());
            return;
        }
        ConfigUpgrader.Result result = ConfigUpgrader.upgrade(
                new File(getDataFolder(), "config.yml").toPath(),
                shipped,
                8);
        // A file whose only change was the update-checker rename comes back with empty added and
        // retuned lists and versionBumped false, so none of these branches logs anything.
        if (result.failure() != null) {
            getLogger().warning("config.yml could not be updated automatically ("
                    + result.failure() + "). Your file is unchanged.");
        } else if (!result.retuned().isEmpty()) {
            getLogger().info("Moved " + result.retuned().size()
                    + " setting(s) from the old default to the new one: "
                    + String.join(", ", result.retuned())
                    + ". Values you had changed yourself were left alone."
                    + " Previous file: config.yml.bak.");
            // When settings were retuned, newly added blocks are logged inside this branch too, so
            // both messages can appear together.
            if (!result.added().isEmpty()) {
                getLogger().info("Added " + result.added().size()
                        + " missing block(s) to config.yml: "
                        + String.join(", ", result.added())
                        + ". Your previous file is kept as config.yml.bak.");
            }
        } else if (!result.added().isEmpty()) {
            getLogger().info("Added " + result.added().size()
                    + " missing block(s) to config.yml: " + String.join(", ", result.added())
                    + ". Your previous file is kept as config.yml.bak.");
        } else if (result.versionBumped()) {
            // Reached only when nothing was added or retuned but the version marker moved forward.
            getLogger().info("config.yml was already complete; its version marker is now up to date.");
        }
    }

    /**
     * Order matters: the file is upgraded on disk before reloadConfig reads it, and config.load
     * fills the shared VdtConfig before the profile, messages and running objects are refreshed.
     */
    public void reloadConfiguration() {
        upgradeConfigFile();
        reloadConfig();
        config.load(getConfig(), getLogger());
        // A null or "normal" profile gets no extra applyProfile call after load.
        String wanted = config.activeProfile;
        // Re-apply the active profile after every reload.
        if (wanted != null && !wanted.equals("normal")
                && !config.applyProfile(wanted, getLogger())) {
            // A profile that no longer exists falls back to the base configuration.
            getLogger().warning("Active profile '" + wanted
                    + "' no longer exists in config.yml - back to normal.");
            // After a failed lookup, applying normal puts the config back on its base values.
            config.applyProfile("normal", getLogger());
        }
        messages.load(this);
        // start runs on each call, the first one from onEnable included.
        if (perWorldMspt != null) perWorldMspt.start();
        if (engine != null) {
            // Undoes any active emergency relief on each reload, the same call onDisable makes.
            engine.emergencyRelief().restoreAll();
            engine.afkTracker().hookEssentials();
            // A running recorder, or one that is not needed, only learns about
            // the reload; otherwise it is started now.
            if (!config.diagnosticsEnabled && !config.reportDailyEnabled || engine.diagnostics().isActive()) {
                engine.diagnostics().configReloaded();
            } else {
                engine.diagnostics().start(scheduler.platformName());
            }
            if (config.reportDailyEnabled) {
                // parseDailyTime returns null for text that is not HH:mm; the daily report is only
                // announced when parsing succeeds.
                LocalTime at = ReportService.parseDailyTime(config.reportDailyTime);
                if (at == null) {
                    getLogger().warning("report-upload.daily.time \""
                            + config.reportDailyTime + "\" is not HH:mm, no daily report will be sent.");
                } else {
                    getLogger().info("Daily report is ON: anonymised diagnostics go to "
                            + config.reportUrl + " at " + at
                            + " server time. What is sent and what is not: " + reports.privacyUrl()
                            + " Switch it off with report-upload.daily.enabled: false.");
                }
            }
        }
    }

}
