/*
 * Upgrades an operator's config.yml on disk in three passes, all done on text so comments survive:
 * a regex rename of the old top-level update-checker block, block insertion handed to
 * VersionedUpgrader with the bundled history, and value retunes that swap an old stock default for
 * a new one only where the old value still stands. upgrade chains these, writes a .bak copy before
 * its own edits, and turns every outcome, an IOException or RuntimeException included, into a
 * Result instead of throwing. The helpers work on lines split from the file: topLevelRanges finds
 * where each unindented block starts and ends, and setIfEquals and retune edit single lines inside
 * those ranges.
 */
package dev.welmetor.viewdistancetweaks.config;

import dev.welmetor.viewdistancetweaks.libs.updaterapi.config.VersionedUpgrader;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Brings a server's existing config.yml forward to this version's format.
 *
 * <p>Legacy keys are renamed, missing blocks are added through
 * {@link VersionedUpgrader}, and settings that still hold an old stock
 * default are moved to the new one. A value the operator changed is never
 * rewritten, and the edits are line-based so comments are kept.
 */
public final class ConfigUpgrader {

    private ConfigUpgrader() {}

    /** What the upgrade did, for the startup log. */
    public record Result(List<String> added, List<String> retuned, boolean versionBumped, String failure) {
        /**
         * True when blocks were added, values retuned or the version moved; a rename alone returns
         * false.
         */
        public boolean changedAnything() {
            return !added.isEmpty() || !retuned.isEmpty() || versionBumped;
        }
        /**
         * failure is null here, which is how upgradeConfigFile tells success from failure.
         */
        public static Result nothing() {
            return new Result(List.of(), List.of(), false, null);
        }
        public static Result failed(String why) {
            return new Result(List.of(), List.of(), false, why);
        }
    }

    /**
     * A stock default replaced in {@code release}: applied to files whose
     * version is below {@code since}, and only when {@code key} in
     * {@code block} still holds {@code oldValue}.
     */
    record Retune(int since, String release, String block, String key, String oldValue, String newValue) {}

    /** Every stock default that was replaced by a newer one. */
    static final List<Retune> RETUNED = List.of(
        new Retune(4, "2.14", "reactive-mode-settings", "collection-period", "1200", "200"),
        new Retune(4, "2.14", "chunk-generation-safeguard", "enabled", "false", "true"),
        new Retune(4, "2.14", "chunk-generation-safeguard", "chunks-per-second-threshold", "15", "8"),
        new Retune(4, "2.14", "chunk-generation-safeguard", "emergency-view-distance", "-1", "8"),
        new Retune(6, "2.16", "chunk-generation-safeguard", "min-mspt", "20", "30")
    );

    /**
     * Upgrade {@code target} in place against the config history bundled in the jar.
     */
    public static Result upgrade(Path target, String shippedYaml, int targetVersion) {
        try {
            if (!Files.isRegularFile(target)) {
                // No existing file, nothing to carry forward.
                return Result.nothing();
            }
            String existing = Files.readString(target, StandardCharsets.UTF_8);
            // Read from the text as the operator left it, before any step changes it, and used
            // later to gate the retunes rather than the bumped version.
            int fileVersion = readVersion(existing);

            // Rename legacy keys before the diff, so a renamed block is not
            // seen as missing and added a second time.
            String migrated = renameLegacyKeys(existing);
            // A changed string means the rename happened; only then is the unchanged file copied
            // to config.yml.bak, overwriting any older backup, and the renamed text written back.
            boolean relocated = !migrated.equals(existing);
            if (relocated) {
                // Back up the file as the operator wrote it.
                Files.copy(target, target.resolveSibling(target.getFileName() + ".bak"),
                        StandardCopyOption.REPLACE_EXISTING);
                Files.writeString(target, migrated, StandardCharsets.UTF_8);
            }

            // VersionedUpgrader works on the path, so the rename must already be on disk at this
            // point.
            VersionedUpgrader.Result inserted = VersionedUpgrader.upgrade(target,
                    history(shippedYaml, targetVersion));
            if (inserted.failure() != null) {
                return Result.failed(inserted.failure());
            }

            // Re-read: the diff may have rewritten the file.
            String current = Files.readString(target, StandardCharsets.UTF_8);
            List<String> retuned = new ArrayList<>();
            // Gated on fileVersion from before the upgrade: a file at version 3 gets every retune
            // with since 4 or 6, one at version 5 only the min-mspt retune with since 6.
            String adjusted = retune(current, fileVersion, retuned);
            if (!retuned.isEmpty()) {
                Path backup = target.resolveSibling(target.getFileName() + ".bak");
                // If the rename step wrote config.yml.bak in this run, that copy holds the
                // pre-rename text and is left in place.
                if (!Files.exists(backup)) {
                    // An earlier backup is kept as it is.
                    Files.copy(target, backup);
                }
                Files.writeString(target, adjusted, StandardCharsets.UTF_8);
            }
            // Bumped when VersionedUpgrader moved the version forward, for example from 7 to 8.
            boolean bumped = inserted.fromVersion() < inserted.toVersion();
            // A rename alone still returns a new Result with empty lists rather than nothing();
            // both give changedAnything false.
            if (inserted.added().isEmpty() && retuned.isEmpty() && !bumped && !relocated) {
                return Result.nothing();
            }
            return new Result(inserted.added(), retuned, bumped, null);
        } catch (IOException | RuntimeException e) {
            return Result.failed(e.toString());
        }
    }

    // ── history ──────────────────────────────────────────────────────────

    /**
     * Every bundled historical config below {@code targetVersion}, plus the
     * shipped one at {@code targetVersion}. Resource names are enumerated
     * explicitly, since a jar cannot be listed like a directory.
     */
    static Map<Integer, String> history(String shippedYaml, int targetVersion) throws IOException {
        // TreeMap keeps versions ascending whatever order they are put in.
        Map<Integer, String> history = new TreeMap<>();
        // With targetVersion 8 this tries config-v1.yml through config-v7.yml; a version with no
        // resource is left out of the map.
        for (int v = 1; v < targetVersion; v++) {
            try (InputStream in = ConfigUpgrader.class.getResourceAsStream(
                    "/config-history/config-v" + v + ".yml")) {
                if (in != null) {
                    history.put(v, new String(in.readAllBytes(), StandardCharsets.UTF_8));
                }
            }
        }
        // The shipped text always fills the top slot, since the loop stops below targetVersion.
        history.put(targetVersion, shippedYaml);
        return history;
    }

    /**
     * Rename the top-level {@code update-checker:} block to
     * {@code update-notify:} when the file has the old name and not yet the
     * new one.
     */
    static String renameLegacyKeys(String yaml) {
        // Both checks match only at column 0; a file that already has update-notify, or lacks
        // update-checker, comes back as the same string, which upgrade reads as no rename.
        if (declaresKey(yaml, "update-notify") || !declaresKey(yaml, "update-checker")) {
            return yaml;
        }
        // MULTILINE anchors ^ at each line start, and replaceFirst changes only the first
        // unindented update-checker: header; its nested lines stay as they are.
        return Pattern.compile("^update-checker:", Pattern.MULTILINE)
                .matcher(yaml)
                .replaceFirst("update-notify:");
    }

    // ── value migrations ─────────────────────────────────────────────────
    //
    // Line-based single-value edits that keep every comment.

    /**
     * Apply every retune for a file of {@code fileVersion}; the names of
     * changed settings are added to {@code changed}.
     */
    static String retune(String yaml, int fileVersion, List<String> changed) {
        // A file with any CRLF is rejoined with CRLF throughout, otherwise with LF.
        boolean crlf = yaml.contains("\r\n");
        // The -1 limit keeps trailing empty strings, so a final newline survives the split and
        // join.
        String[] lines = yaml.split("\r?\n", -1);

        // ticks-per-check is handled apart from RETUNED because changing it also triples
        // passed-checks-for-increase; it is a top-level key, hence the null block.
        if (fileVersion < 4
                && setIfEquals(lines, null, "ticks-per-check", "600", "200",
                        "2.14")) {
            changed.add("ticks-per-check");
            // Checks now run three times as often, so passed-checks-for-increase
            // is tripled at top level and inside profiles.
            Map<String, int[]> ranges = topLevelRanges(lines);
            // setIfEquals edited one line in place, so the line indices used for the ranges still
            // hold. A base value of 5 becomes 15 and, with no comment on the line, gets a note
            // naming the old 5.
            for (int i = 0; i < lines.length; i++) {
                // startsWith at column 0 matches only the unindented key; indented copies count
                // only inside the profiles block.
                boolean base = lines[i].startsWith("passed-checks-for-increase:");
                int[] profiles = ranges.get("profiles");
                // Strict bounds skip the profiles: header line itself and stop before the block's
                // exclusive end.
                boolean insideProfiles = profiles != null && i > profiles[0] && i < profiles[1];
                if (base || insideProfiles) {
                    Matcher m = valueLine("passed-checks-for-increase").matcher(lines[i]);
                    if (m.matches()) {
                        try {
                            int tripled = Integer.parseInt(m.group(2)) * 3;
                            lines[i] = m.group(1) + tripled + note(m.group(3),
                                    "tripled in 2.14 with ticks-per-check, was " + m.group(2));
                            changed.add(base ? "passed-checks-for-increase"
                                    : "profiles: passed-checks-for-increase");
                        } catch (NumberFormatException ignored) {
                            // Not an integer: the line is left as it is.
                        }
                    }
                }
            }
        }
        // Each retune is independent: one the operator changed is skipped while the others still
        // apply.
        for (Retune r : RETUNED) {
            if (fileVersion < r.since()
                    && setIfEquals(lines, r.block(), r.key(), r.oldValue(), r.newValue(), r.release())) {
                changed.add(r.block() == null ? r.key() : r.block() + "." + r.key());
            }
        }
        return String.join(crlf ? "\r\n" : "\n", lines);
    }

    /** A key line, captured as prefix / value / trailing comment. */
    private static Pattern valueLine(String key) {
        // For "  min-mspt: 20  # note" the groups are "  min-mspt: ", "20" and "  # note". The
        // value must be one token with no space or #, so a quoted '20' does not equal 20 and is
        // left alone.
        return Pattern.compile(
                "^(\\s*" + Pattern.quote(key) + ":\\s*)([^\\s#]+)(\\s*(?:#.*)?)$");
    }

    /** Keep an operator comment if there is one, otherwise add one saying why. */
    private static String note(String existing, String text) {
        // An existing comment is kept word for word; the note is added only when the line had
        // none.
        return existing.isBlank() ? "  # " + text : existing;
    }

    /**
     * Set the first {@code key} to {@code replacement} when it still holds
     * {@code expected}, inside one top-level block or, for a {@code null}
     * block, among the unindented keys.
     */
    private static boolean setIfEquals(String[] lines, String block, String key,
            String expected, String replacement, String release) {
        // Without a block the whole file is scanned; with one, the scan starts after the header
        // line and stops at the block's exclusive end.
        int from = 0;
        int to = lines.length;
        if (block != null) {
            int[] range = topLevelRanges(lines).get(block);
            // A file that lacks the block is not changed.
            if (range == null) {
                return false;
            }
            from = range[0] + 1;
            to = range[1];
        }
        Pattern p = valueLine(key);
        for (int i = from; i < to; i++) {
            // At top level, only unindented keys count.
            if (block == null && Character.isWhitespace(lines[i].isEmpty() ? 'x' : lines[i].charAt(0))) {
                continue;
            }
            Matcher m = p.matcher(lines[i]);
            // Inside a block any indentation matches, and only the first matching line is judged:
            // a value other than expected ends the search even if a later line holds it.
            if (m.matches()) {
                if (!m.group(2).equals(expected)) {
                    return false; // retuned by the operator, not ours to touch
                }
                lines[i] = m.group(1) + replacement + note(m.group(3),
                        "new default since " + release + ", was " + expected);
                return true;
            }
        }
        return false;
    }

    /** First line index and exclusive end of each top-level block. */
    static Map<String, int[]> topLevelRanges(String[] lines) {
        Map<String, int[]> ranges = new LinkedHashMap<>();
        // A header is an unindented name of letters, digits, _ or - followed by a colon; comments,
        // indented lines and blank lines never start a block.
        Pattern topLevel = Pattern.compile("^([A-Za-z0-9_-]+):.*$");
        int i = 0;
        while (i < lines.length) {
            if (!topLevel.matcher(lines[i]).matches()) {
                i++;
                continue;
            }
            int end = i + 1;
            while (end < lines.length && !topLevel.matcher(lines[end]).matches()) {
                end++;
            }
            // Trailing blanks and comments are not counted as part of the block.
            while (end > i + 1 && (lines[end - 1].isBlank() || lines[end - 1].strip().startsWith("#"))) {
                end--;
            }
            // A repeated top-level name overwrites the earlier entry, so only its last occurrence
            // is kept.
            ranges.put(topLevel.matcher(lines[i]).replaceFirst("$1"), new int[] { i, end });
            i = end;
        }
        return ranges;
    }

    /** True when the document declares {@code key} as a top-level block. */
    static boolean declaresKey(String yaml, String key) {
        // Anchored to line start, so an indented key of the same name does not count.
        return Pattern
                .compile("^" + Pattern.quote(key) + ":", Pattern.MULTILINE)
                .matcher(yaml)
                .find();
    }

    static int readVersion(String yaml) {
        Matcher m = Pattern
                .compile("^version:\\s*(\\d+)", Pattern.MULTILINE)
                .matcher(yaml);
        // A file without a version line counts as version 1, so every retune applies to it.
        return m.find() ? Integer.parseInt(m.group(1)) : 1;
    }

    /** Replace the {@code version:} line, or prepend one if there is none. */
    static String setVersion(String yaml, int version) {
        // The whole line is replaced, trailing comment included; with no match, a version line is
        // put before the first line.
        Matcher m = Pattern
                .compile("^version:\\s*\\d+.*$", Pattern.MULTILINE)
                .matcher(yaml);
        if (m.find()) {
            return m.replaceFirst(Matcher.quoteReplacement("version: " + version));
        }
        return "version: " + version + "\n" + yaml;
    }
}
