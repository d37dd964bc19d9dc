/*
 * Queries Modrinth and Hangar through the bundled updater library for the newest release that this
 * server accepts, and keeps the result for later use. checkForUpdates builds a client filtered by
 * the configured release types, and optionally by the running game version, then runs the check.
 * It stores the client, the metadata and the version string in volatile fields, and then queues a
 * log message on the scheduler's global lane. AutoUpdater reads those fields through getLatest,
 * api and isNewerAvailable, so they stay null until a check has found a matching version.
 */
package dev.welmetor.viewdistancetweaks.integration;

import dev.welmetor.viewdistancetweaks.config.VdtConfig;
import dev.welmetor.viewdistancetweaks.libs.updaterapi.UpdateVersion;
import dev.welmetor.viewdistancetweaks.libs.updaterapi.UpdaterAPI;
import dev.welmetor.viewdistancetweaks.libs.updaterapi.Versions;
import dev.welmetor.viewdistancetweaks.libs.updaterapi.provider.HangarProvider;
import dev.welmetor.viewdistancetweaks.libs.updaterapi.provider.ModrinthProvider;
import dev.welmetor.viewdistancetweaks.util.SchedulerAdapter;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Thin wrapper around {@link UpdaterAPI}: builds a client with the Modrinth
 * and Hangar providers and logs the result via the scheduler's global lane.
 */
public final class UpdateChecker {

    /** Hangar project coordinates. */
    private static final String HANGAR_OWNER = "ExampleAuthor";
    private static final String HANGAR_SLUG = "ViewDistanceTweaks";

    private final JavaPlugin plugin;
    private final VdtConfig config;
    private final String modrinthProjectId;
    private final SchedulerAdapter scheduler;

    /** Latest remote version string, or null if the check failed / nothing found. */
    private volatile String latestVersion = null;
    /** Full metadata of the best version found, or null. */
    private volatile UpdateVersion latest = null;
    /** The provider-built client used for the check; reused for downloading. */
    private volatile UpdaterAPI api = null;

    public UpdateChecker(JavaPlugin plugin, VdtConfig config, String modrinthProjectId,
                         SchedulerAdapter scheduler) {
        this.plugin = plugin;
        this.config = config;
        this.modrinthProjectId = modrinthProjectId;
        this.scheduler = scheduler;
    }

    public String getLatestVersion() {
        return latestVersion;
    }

    /** Metadata of the newest compatible version, or null before a successful check. */
    public UpdateVersion getLatest() {
        return latest;
    }

    UpdaterAPI api() {
        return api;
    }

    public boolean isNewerAvailable() {
        // Returns false while no check has succeeded; otherwise it is true only when the remote
        // version sorts strictly above the running one.
        return latestVersion != null && compareVersions(latestVersion, currentVersion()) > 0;
    }

    public String currentVersion() {
        return plugin.getDescription().getVersion();
    }

    /**
     * Queries both providers and publishes the result.
     * Blocking network I/O; call off the main thread.
     */
    public void checkForUpdates() {
        try {
            String agent = userAgent();
            Set<String> types = new HashSet<>();
            for (String type : config.autoUpdateAcceptedTypes) {
                // Types are lower-cased with Locale.ROOT, so the configured values do not depend
                // on the JVM's default locale.
                types.add(type.toLowerCase(Locale.ROOT));
            }

            UpdaterAPI.Builder builder = UpdaterAPI.builder(currentVersion(), agent)
                    .acceptedTypes(types)
                    .logger(plugin.getLogger())
                    .addProvider(new ModrinthProvider(modrinthProjectId, agent))
                    .addProvider(new HangarProvider(HANGAR_OWNER, HANGAR_SLUG, agent));
            if (config.autoUpdateRequireMatchingGameVersion) {
                // Only when this option is enabled does the client also filter candidates by the
                // server's game version.
                builder.detectMinecraftVersion();
            }
            UpdaterAPI built = builder.build();

            UpdaterAPI.UpdateCheckResult result = built.checkForUpdates();
            if (!result.found()) {
                plugin.getLogger().info("Update check: no version matches this server.");
                // Returning here leaves any result from an earlier successful check in place.
                return;
            }
            api = built;
            latest = result.best();
            latestVersion = latest.versionNumber();
            // current and newer are computed before the task is queued and captured by it, so the
            // message describes this check.
            final String current = currentVersion();
            final boolean newer = compareVersions(latestVersion, current) > 0;

            // Only the logging goes to the global lane; the network work above runs on whichever
            // thread called this method.
            scheduler.runGlobal(() -> {
                if (newer) {
                    plugin.getLogger().warning("=====================================");
                    plugin.getLogger().warning("Update available: " + current + " -> " + latestVersion);
                    plugin.getLogger().warning("https://modrinth.com/project/" + modrinthProjectId);
                    plugin.getLogger().warning("=====================================");
                } else {
                    plugin.getLogger().info("Plugin is up to date. (" + current + ")");
                }
            });
        } catch (Exception e) {
            // Any exception, whether from building the client or from the network, is logged here
            // and not rethrown to the caller.
            plugin.getLogger().warning("Update check failed: " + e);
        }
    }

    /** Identifies the plugin to the update providers. */
    public String userAgent() {
        return "ExampleAuthor/ViewDistanceTweaks/" + currentVersion()
                + " (modrinth.com/plugin/viewdistancetweaks)";
    }

    /** Compares two version strings; 0 if either is null. */
    public static int compareVersions(String a, String b) {
        // A null on either side yields 0, which isNewerAvailable treats as not newer.
        return (a == null || b == null) ? 0 : Versions.compare(a, b);
    }
}
