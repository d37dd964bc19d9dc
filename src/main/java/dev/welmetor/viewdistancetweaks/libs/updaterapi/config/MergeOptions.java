/*
 * Immutable settings for ConfigMerge, with presets for a real run and a preview, and copy methods
 * that change one field at a time.
 */
package dev.welmetor.viewdistancetweaks.libs.updaterapi.config;

import java.nio.file.Path;
import java.util.Set;

/**
 * How {@link ConfigMerge} behaves.
 *
 * @param dryRun      report what would change, write nothing
 * @param excludeKeys dotted key paths to leave unmerged, along with everything under them
 * @param backupDir   where to keep backups; {@code null} writes {@code <name>.bak}
 *                    next to the file
 */
public record MergeOptions(boolean dryRun, Set<String> excludeKeys, Path backupDir) {

    /**
     * A null set becomes empty; Set.copyOf detaches the set from the caller's and throws
     * NullPointerException on a null element.
     */
    public MergeOptions {
        excludeKeys = excludeKeys == null ? Set.of() : Set.copyOf(excludeKeys);
    }

    public static MergeOptions defaults() {
        return new MergeOptions(false, Set.of(), null);
    }

    public static MergeOptions preview() {
        return new MergeOptions(true, Set.of(), null);
    }

    /**
     * Goes through the compact constructor, so null here becomes an empty set.
     */
    public MergeOptions withExcludeKeys(Set<String> keys) {
        return new MergeOptions(dryRun, keys, backupDir);
    }

    public MergeOptions withBackupDir(Path dir) {
        return new MergeOptions(dryRun, excludeKeys, dir);
    }
}
