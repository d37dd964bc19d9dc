/*
 * Merges a new set of shipped defaults into a config file already on disk by inserting only the
 * keys the new default gained over the old one. merge reads the file and normalises its line
 * endings, parses both defaults with VersionedUpgrader and diffs them into a plan of additions. It
 * then inserts each planned addition into the file's own lines unless MergeOptions excludes its
 * dotted path. Before anything is written, verify re-parses the original and merged text and
 * rejects the result if a user key vanished or a leaf value changed; only then is a backup copied
 * and the file overwritten with its original line endings.
 */
package dev.welmetor.viewdistancetweaks.libs.updaterapi.config;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Adds the keys that a plugin ships by default into an existing, user-owned
 * config file — without disturbing anything else in it.
 *
 * <p>The keys to add come from a diff of the previous default against the new
 * one; each is inserted into the file's text, so the rest of its comments and
 * layout are left as they were.</p>
 *
 * <p>It never changes a value, and it only ever <em>adds</em> keys the new
 * default gained over the old one. A key the user removed is not put back.</p>
 */
public final class ConfigMerge {

    private ConfigMerge() {
    }

    /**
     * Merges {@code newDefault} (the shipped defaults) into the file at
     * {@code configFile}, adding only the keys it is missing.
     *
     * @param configFile  the user's config file on disk
     * @param oldDefault  the defaults this file was previously built from;
     *                    {@code null} makes the merge fail
     * @param newDefault  the defaults to merge in (the version being installed)
     * @param options     merge behaviour; {@code null} means {@link MergeOptions#defaults()}
     */
    public static MergeResult merge(Path configFile, String oldDefault, String newDefault,
                                    MergeOptions options) {
        // Options are resolved first, so even the earliest failure results report the caller's
        // dry-run flag.
        MergeOptions opts = options == null ? MergeOptions.defaults() : options;
        try {
            if (configFile == null || !Files.isRegularFile(configFile)) {
                return MergeResult.failed(opts.dryRun(), "config file missing");
            }
            if (oldDefault == null || newDefault == null) {
                return MergeResult.failed(opts.dryRun(), "default config missing");
            }

            String raw = Files.readString(configFile, StandardCharsets.UTF_8);
            // One CRLF anywhere marks the whole file as CRLF; parsing works on LF-only text, and
            // CRLF is put back only at write time.
            boolean crlf = raw.contains("\r\n");
            String normalised = raw.replace("\r\n", "\n");

            // The keys to add are those the new default has over the old one.
            List<String> oldLines = VersionedUpgrader.lines(oldDefault);
            List<String> newLines = VersionedUpgrader.lines(newDefault);
            Map<String, VersionedUpgrader.Node> baseline = VersionedUpgrader.parse(
                oldLines, 0, oldLines.size());
            Map<String, VersionedUpgrader.Node> shipped = VersionedUpgrader.parse(
                newLines, 0, newLines.size());
            List<VersionedUpgrader.Addition> plan = new ArrayList<>();
            // Only the plan list is read back afterwards; the other two lists passed here are
            // fresh and never read.
            VersionedUpgrader.diff(baseline, oldLines, shipped, newLines,
                new ArrayList<>(), false, false, plan, new ArrayList<>());

            // Insert into the file's own lines; these are what get written.
            List<String> workLines = VersionedUpgrader.lines(normalised);
            List<String> added = new ArrayList<>();
            List<MergeResult.Skip> skipped = new ArrayList<>();
            // insert returns null on success or a reason string; a reason becomes a skip with the
            // dotted path, so one failed addition does not stop the others.
            for (VersionedUpgrader.Addition addition : plan) {
                String path = VersionedUpgrader.path(addition.parent(), addition.node().key);
                if (excluded(path, opts)) {
                    skipped.add(new MergeResult.Skip(path, "excluded"));
                    continue;
                }
                String why = VersionedUpgrader.insert(workLines, addition);
                if (why == null) {
                    added.add(path);
                } else {
                    skipped.add(new MergeResult.Skip(path, why));
                }
            }

            String merged = String.join("\n", workLines);

            // The file is already the user's: only write if the result still
            // holds every one of their values.
            String trouble = added.isEmpty() ? null : verify(normalised, merged);
            if (trouble != null) {
                return MergeResult.failed(opts.dryRun(), "merge check failed: " + trouble);
            }

            // Returning here leaves backup null: nothing is written when the plan added nothing or
            // when only a preview was asked for.
            if (added.isEmpty() || opts.dryRun()) {
                return new MergeResult(opts.dryRun(), added, skipped, null, null);
            }

            // The backup is copied before the write, so the original content exists elsewhere
            // before the file is replaced.
            Path backup = backup(configFile, opts.backupDir());
            // LF is expanded back to CRLF only when the original had CRLF, so an LF file stays LF.
            Files.writeString(configFile, crlf ? merged.replace("\n", "\r\n") : merged,
                StandardCharsets.UTF_8);
            return new MergeResult(false, added, skipped, backup, null);
        } catch (IOException | RuntimeException ex) {
            // I/O errors and runtime failures from parsing or inserting are returned as a failed
            // result instead of being thrown.
            return MergeResult.failed(opts.dryRun(), ex.toString());
        }
    }

    /**
     * A path is excluded when it equals a prefix or lies below it: prefix "rules" excludes "rules"
     * and "rules.waterfowl" but not "rulesets", because the match requires the dot.
     */
    private static boolean excluded(String path, MergeOptions opts) {
        for (String prefix : opts.excludeKeys()) {
            if (path.equals(prefix) || path.startsWith(prefix + ".")) {
                return true;
            }
        }
        return false;
    }

    /** Checks every leaf the user had still holds the same value, and isn't missing. */
    private static String verify(String before, String after) {
        // Returns null when every user key survives with its value, otherwise a message describing
        // the first problem found.
        List<String> a = VersionedUpgrader.lines(before);
        List<String> b = VersionedUpgrader.lines(after);
        return compare(VersionedUpgrader.parse(a, 0, a.size()), a,
            VersionedUpgrader.parse(b, 0, b.size()), b, "");
    }

    /**
     * Walks the user's tree depth-first, looking each key up by name at the same level of the
     * merged tree; keys only the merged tree has are ignored, since those are the additions. The
     * prefix grows by "key." per level, so a message names the full path, such as "lost key a.b".
     */
    private static String compare(Map<String, VersionedUpgrader.Node> user, List<String> uLines,
                                  Map<String, VersionedUpgrader.Node> merged, List<String> mLines,
                                  String prefix) {
        for (VersionedUpgrader.Node node : user.values()) {
            VersionedUpgrader.Node kept = merged.get(node.key);
            String path = prefix + node.key;
            if (kept == null) {
                return "lost key " + path;
            }
            if (node.isLeaf()) {
                // Only keys are added, never values — so every leaf must
                // still read the same.
                if (!VersionedUpgrader.value(node, uLines).equals(
                        VersionedUpgrader.value(kept, mLines))) {
                    return "changed value of " + path;
                }
            } else {
                // A non-leaf node is compared child by child, and the first problem from any depth
                // is returned unchanged.
                String inner = compare(node.children, uLines, kept.children, mLines, path + ".");
                if (inner != null) {
                    return inner;
                }
            }
        }
        return null;
    }

    /**
     * Without a backup directory one fixed name next to the file is used, so each run replaces the
     * previous backup; with a directory, the millisecond timestamp in the name keeps older
     * backups, and the directory is created first if needed.
     */
    private static Path backup(Path file, Path backupDir) throws IOException {
        Path target;
        if (backupDir == null) {
            target = file.resolveSibling(file.getFileName() + ".bak");
        } else {
            Files.createDirectories(backupDir);
            target = backupDir.resolve(file.getFileName() + "." + System.currentTimeMillis() + ".bak");
        }
        Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
        return target;
    }
}
