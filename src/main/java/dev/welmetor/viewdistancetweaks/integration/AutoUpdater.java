/*
 * Stages a newer plugin build, found by UpdateChecker, into the server's update folder and reports
 * the outcome. run prevents overlapping calls. download reads the version and client that the
 * checker cached during its last successful check, refuses targets without a published hash, and
 * hands the actual staging to the library's updater. It then maps the library's status onto this
 * class's Status. UpdateChecker.checkForUpdates must have found a version first; otherwise run
 * returns FAILED with a hint to run the check.
 */
package dev.welmetor.viewdistancetweaks.integration;

import dev.welmetor.viewdistancetweaks.libs.updaterapi.UpdateVersion;
import dev.welmetor.viewdistancetweaks.libs.updaterapi.UpdaterAPI;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Downloads newer versions into Bukkit's update folder; the server replaces
 * the plugin JAR with them on the next restart.
 *
 * The update is never loaded into the running server; it takes effect on
 * restart.
 *
 * Staging is delegated to the shared
 * {@code dev.welmetor.viewdistancetweaks.libs.updaterapi.AutoUpdater}.
 */
public final class AutoUpdater {

    public enum Status { DISABLED, UP_TO_DATE, ALREADY_STAGED, STAGED, FAILED }

    /**
     * version and detail can be null; the concurrent-call failure carries no version, and
     * UP_TO_DATE carries no detail.
     */
    public record Result(Status status, String version, String detail) {}

    private final JavaPlugin plugin;
    private final UpdateChecker checker;

    /** One download at a time — the update folder must never get two writers. */
    private final AtomicBoolean running = new AtomicBoolean(false);

    public AutoUpdater(JavaPlugin plugin, UpdateChecker checker) {
        this.plugin = plugin;
        this.checker = checker;
    }

    /**
     * Downloads the newer version into the update folder, if the last check
     * found one. Blocking.
     *
     * @param ownJar This plugin's own jar.
     */
    public Result run(File ownJar) {
        // compareAndSet claims the flag only if no other call holds it, so a second concurrent
        // caller gets FAILED at once instead of waiting.
        if (!running.compareAndSet(false, true)) {
            return new Result(Status.FAILED, null, "a download is already in progress");
        }
        try {
            return download(ownJar);
        } finally {
            // Resetting the flag in finally means an exception thrown from download cannot leave
            // it set and block every later run.
            running.set(false);
        }
    }

    private Result download(File ownJar) {
        UpdateVersion target = checker.getLatest();
        UpdaterAPI api = checker.api();
        if (target == null || api == null) {
            return new Result(Status.FAILED, null, "no version information available (run the check first)");
        }
        // The up-to-date check comes before the hash check, so a server that is already current
        // reports UP_TO_DATE even when the latest file has no hash.
        if (!checker.isNewerAvailable()) {
            return new Result(Status.UP_TO_DATE, target.versionNumber(), null);
        }
        // never install a file without a published hash
        if (!target.hasHash()) {
            return new Result(Status.FAILED, target.versionNumber(),
                    "the file has no published hash, so it will not be installed");
        }

        dev.welmetor.viewdistancetweaks.libs.updaterapi.AutoUpdater.Result staged =
                new dev.welmetor.viewdistancetweaks.libs.updaterapi.AutoUpdater(api, checker.userAgent())
                        .stage(target, ownJar, Bukkit.getUpdateFolderFile());
        Status status = switch (staged.status()) {
            case STAGED -> Status.STAGED;
            case ALREADY_STAGED -> Status.ALREADY_STAGED;
            case UP_TO_DATE -> Status.UP_TO_DATE;
            case DISABLED -> Status.DISABLED;
            // Any library status without a counterpart here is reported as FAILED, and the
            // library's detail text is passed along.
            default -> Status.FAILED;
        };
        return new Result(status, staged.version(), staged.detail());
    }

    public void logResult(Result result) {
        switch (result.status()) {
            case STAGED -> {
                plugin.getLogger().warning("=====================================");
                plugin.getLogger().warning("Downloaded ViewDistanceTweaks " + result.version() + ".");
                plugin.getLogger().warning("It will be installed on the next server restart.");
                plugin.getLogger().warning("=====================================");
            }
            case ALREADY_STAGED -> plugin.getLogger().info(
                    "ViewDistanceTweaks " + result.version() + " is already waiting in the update folder - restart to apply it.");
            case FAILED -> plugin.getLogger().warning("Auto-update failed: " + result.detail());
            // UP_TO_DATE and DISABLED produce no log output.
            default -> { }
        }
    }
}
