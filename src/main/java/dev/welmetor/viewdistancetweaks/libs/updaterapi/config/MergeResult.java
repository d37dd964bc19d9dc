/*
 * Reports a ConfigMerge run as added paths, skipped paths with reasons, the backup written and a
 * failure message, with helpers to read the outcome.
 */
package dev.welmetor.viewdistancetweaks.libs.updaterapi.config;

import java.nio.file.Path;
import java.util.List;

/**
 * What a {@link ConfigMerge} run did.
 *
 * @param dryRun  nothing was written
 * @param added   dotted paths that were added (e.g. {@code rules.waterfowl})
 * @param skipped dotted paths that were considered but not added, with why
 * @param backup  the backup that was made, or {@code null} when nothing was written
 * @param failure why the run could not proceed
 */
public record MergeResult(boolean dryRun, List<String> added, List<Skip> skipped, Path backup, String failure) {

    public record Skip(String path, String reason) {
    }

    public boolean failed() {
        return failure != null;
    }

    /**
     * Also true for a dry run that would add keys, so check dryRun to know whether the file
     * actually changed.
     */
    public boolean changedAnything() {
        return failure == null && !added.isEmpty();
    }

    /**
     * Failure results carry empty lists and no backup, so failed() and changedAnything() never
     * both return true.
     */
    static MergeResult failed(boolean dryRun, String reason) {
        return new MergeResult(dryRun, List.of(), List.of(), null, reason);
    }
}
