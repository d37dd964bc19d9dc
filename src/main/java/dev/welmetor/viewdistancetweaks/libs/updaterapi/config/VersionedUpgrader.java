/*
 * Brings a user's YAML-style config file up to the newest shipped version by replaying each
 * shipped version as a step. Each step parses two consecutive shipped texts into key trees, diffs
 * them, and inserts the keys the newer text gained into the user's lines, with their comments and
 * re-indented to fit. Optionally, leaf values the user left equal to the older shipped value are
 * swapped for the newer one. Parsing is line based and records each entry's comment header, key
 * line and exclusive end. The user text is re-parsed before every insertion or replacement, and
 * the file on disk is only written at the end, after backups; any exception becomes a Result
 * instead.
 */
package dev.welmetor.viewdistancetweaks.libs.updaterapi.config;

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
import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Updates a config file the user already has, in place, when a newer plugin version ships new
 * keys. Comments, quoting, key order, blank lines and every value outside the changed entries
 * are kept as they are.
 *
 * <h2>Versions instead of comparing keys</h2>
 * Every versioned file carries a marker at the top, {@code version: 3}. The user file is taken
 * through every shipped file numbered above its version, oldest first: each step diffs one
 * shipped file against the next and adds to the user file what the newer one brought.
 */
public final class VersionedUpgrader {

    /**
     * Matches a marker only at the very start of a line, so an indented nested "version" key is
     * not taken; the first such line in the file wins.
     */
    private static final Pattern VERSION =
            Pattern.compile("^version:\\s*(\\d+)", Pattern.MULTILINE);

    private VersionedUpgrader() {
    }

    /** What an upgrade did. A failure names what went wrong. */
    public record Result(int fromVersion, int toVersion, List<String> added, List<String> refreshed, String failure) {

        /** Whether anything needs to be reported, ignores {@code failure}. */
        public boolean changedAnything() {
            // True when keys were added, values refreshed, or only the marker was raised; a failed
            // result has empty lists and both versions 0, so it reports false.
            return !added.isEmpty() || !refreshed.isEmpty() || fromVersion < toVersion;
        }

        /**
         * Versions are 0 here, so callers must check failure before trusting fromVersion or
         * toVersion.
         */
        static Result failed(String why) {
            return new Result(0, 0, List.of(), List.of(), why);
        }
    }

    /**
     * Applies every shipped file from the user's version up to the latest, in order, so a user
     * landing far behind picks up everything on the way, not only what the newest release
     * changed. Writes a backup first; does nothing for a missing file or one already up to date.
     * A file without a version marker is treated as being at the oldest shipped version.
     *
     * @param shippedByVersion shipped file text by version
     */
    public static Result upgrade(Path userFile, Map<Integer, String> shippedByVersion) {
        // Refreshing is off here, so only new keys are added and existing values stay as the user
        // has them.
        return upgrade(userFile, shippedByVersion, false);
    }

    /**
     * As {@link #upgrade(Path, Map)}, also rewriting values that still equal the older shipped
     * value for the same key. The old value comes from the shipped file.
     */
    public static Result upgrade(Path userFile, Map<Integer, String> shippedByVersion,
                                 boolean refreshUntouched) {
        try {
            // Nothing shipped, or no regular file at the path (a directory included), gives a
            // no-op result with versions 0 rather than a failure.
            if (shippedByVersion == null || shippedByVersion.isEmpty() || !Files.isRegularFile(userFile)) {
                return new Result(0, 0, List.of(), List.of(), null);
            }
            // The TreeMap orders versions numerically whatever order the caller's map has, so the
            // highest key is the target and steps run oldest first.
            NavigableMap<Integer, String> history = new TreeMap<>(shippedByVersion);
            int target = history.lastKey();

            String raw = Files.readString(userFile, StandardCharsets.UTF_8);
            // Line endings are normalised to LF for all parsing and restored at write time if the
            // file had any CRLF, so a file with CRLF endings keeps them.
            boolean crlf = raw.contains("\r\n");
            String text = raw.replace("\r\n", "\n");
            Matcher m = VERSION.matcher(text);
            // A marker too large for an int throws NumberFormatException, which the catch below
            // turns into a failed result.
            int from = m.find() ? Integer.parseInt(m.group(1)) : history.firstKey();
            // A user at or above the newest shipped version gets a no-change result: nothing is
            // written and no backup is made.
            if (from >= target) {
                return new Result(from, target, List.of(), List.of(), null);
            }

            List<String> added = new ArrayList<>();
            List<String> refreshed = new ArrayList<>();
            // old is the shipped version the user file currently matches, each step diffs it
            // against the next shipped version
            Integer old = history.floorKey(from);
            // With a user version below every shipped one, e.g. 0 with shipped {1, 3}, floorKey is
            // null and the oldest text is the baseline, so only the 1 to 3 step runs; with shipped
            // {1, 3, 5} and a user at 4 the baseline is 3 and the only step is 3 to 5.
            if (old == null) {
                old = history.firstKey();
            }
            // Each step diffs history.get(old) against the next version and then advances old, so
            // steps chain as 1 to 3, 3 to 5; added and refreshed accumulate across all steps.
            for (Map.Entry<Integer, String> step : history.tailMap(old, false).entrySet()) {
                text = applyStep(text, history.get(old), step.getValue(), refreshUntouched, added, refreshed);
                old = step.getKey();
            }
            // The marker is set once after all steps because the diff always leaves the top-level
            // version key out.
            text = ConfigUpgrader.setVersion(text, target);

            // Both backups copy the file as it still is on disk: the .bak copy is replaced on
            // every upgrade, while a per-version copy such as config.yml.bak-2 is only created the
            // first time an upgrade starts from that version.
            Files.copy(userFile, userFile.resolveSibling(userFile.getFileName() + ".bak"),
                    StandardCopyOption.REPLACE_EXISTING);
            Path perVersion = userFile.resolveSibling(userFile.getFileName() + ".bak-" + from);
            if (!Files.exists(perVersion)) {
                Files.copy(userFile, perVersion);
            }
            // If any step or backup threw, this write never happens and the user file stays as it
            // was read.
            Files.writeString(userFile, crlf ? text.replace("\n", "\r\n") : text, StandardCharsets.UTF_8);
            return new Result(from, target, added, refreshed, null);
        } catch (IOException | RuntimeException e) {
            // IOException and runtime exceptions thrown by any step both become a failed result
            // carrying the exception text.
            return Result.failed(e.toString());
        }
    }

    /**
     * Loads every shipped version from the given resources, renames a legacy version marker in
     * the user file if one is named, and upgrades.
     */
    public static Result upgradeFromResources(Path userFile, Function<String, InputStream> resources,
                                              Map<Integer, String> versionToResource,
                                              String legacyMarker) {
        try {
            if (!Files.isRegularFile(userFile)) {
                return new Result(0, 0, List.of(), List.of(), null);
            }
            // All resource text is collected first, so a missing resource aborts before the user
            // file is touched, the legacy marker rename included.
            Map<Integer, String> shipped = new TreeMap<>();
            for (Map.Entry<Integer, String> entry : versionToResource.entrySet()) {
                try (InputStream in = resources.apply(entry.getValue())) {
                    // resources.apply returning null is taken to mean the resource does not exist.
                    if (in == null) {
                        return Result.failed("missing resource " + entry.getValue());
                    }
                    shipped.put(entry.getKey(),
                            new String(in.readAllBytes(), StandardCharsets.UTF_8));
                }
            }
            if (legacyMarker != null) {
                renameMarker(userFile, legacyMarker);
            }
            // Runs without refreshing values; the backups made there copy the file after the
            // marker rename.
            return upgrade(userFile, shipped);
        } catch (IOException | RuntimeException e) {
            return Result.failed(e.toString());
        }
    }

    /** Turns the first line starting with "oldKey:" into "version:", only while there is no real version marker. */
    static void renameMarker(Path file, String legacyKey) throws IOException {
        String text = Files.readString(file, StandardCharsets.UTF_8);
        // A file that already has a column-0 version marker is left alone, so the rename happens
        // at most once.
        if (VERSION.matcher(text).find()) {
            return;
        }
        // The legacy key is quoted so regex characters in it match literally, and it must start at
        // column 0; with legacy key "config-version", the line "config-version: 2" becomes
        // "version: 2".
        Pattern legacy = Pattern.compile("^" + Pattern.quote(legacyKey) + ":", Pattern.MULTILINE);
        if (!legacy.matcher(text).find()) {
            return;
        }
        Files.writeString(file, legacy.matcher(text).replaceFirst("version:"), StandardCharsets.UTF_8);
    }

    /** Logs the outcome. */
    public static void log(Result result, Logger logger, String fileName) {
        // A failure is reported first, whatever the lists hold, since failed results carry empty
        // ones.
        if (result.failure() != null) {
            logger.warning(fileName + " could not be updated (" + result.failure()
                    + "). The file is unchanged.");
        } else if (result.added().isEmpty() && result.refreshed().isEmpty()) {
            // A run that only raised the marker logs this line; a file already at the target logs
            // nothing.
            if (result.fromVersion() < result.toVersion()) {
                logger.info(fileName + " was already complete, its version marker is now up to date.");
            }
        } else {
            // Only the .bak copy is named; the per-version copy is not mentioned in the log.
            logger.info("Updated " + fileName + " from version " + result.fromVersion()
                    + " to " + result.toVersion() + ": " + result.added().size()
                    + " new entries, " + result.refreshed().size() + " refreshed texts."
                    + " The previous file is kept as " + fileName + ".bak.");
        }
    }

    // --- the diff -----------------------------------------------------------------------

    /** A missing block to insert, in the shipped text {@code shipped} of {@code node}. */
    record Addition(List<String> parent, Node node, String prevKey,
                    List<String> shipped, boolean followsBlankLine) {}

    /**
     * path names the key from the top level down, oldValue is the older shipped value as value()
     * renders it, and node with shipped locates the new value's lines in the newer shipped text.
     */
    private record Refresh(List<String> path, String oldValue, Node node, List<String> shipped) {}

    /** One old to new step, additions and refreshes land in the returned text and the lists. */
    static String applyStep(String userText, String oldShipped, String newShipped,
                            boolean refreshUntouched, List<String> added, List<String> refreshed) {
        // The diff runs on the two shipped texts only; the user text is consulted afterwards, when
        // each change is placed.
        List<String> oldLines = lines(oldShipped);
        List<String> newLines = lines(newShipped);
        List<Addition> additions = new ArrayList<>();
        List<Refresh> refreshes = new ArrayList<>();
        diff(parse(oldLines, 0, oldLines.size()), oldLines,
                parse(newLines, 0, newLines.size()), newLines,
                new ArrayList<>(), refreshUntouched, true, additions, refreshes);
        List<String> lines = lines(userText);
        // Additions are applied in the newer file's order, so a new key whose previous sibling is
        // itself new finds it already inserted; skipped additions leave no trace in the added
        // list.
        for (Addition addition : additions) {
            if (insert(lines, addition) == null) {
                added.add(path(addition.parent, addition.node.key));
            }
        }
        // Refreshes run after all insertions and look their target up again by path, since
        // insertions have moved line numbers.
        for (Refresh refresh : refreshes) {
            if (replace(lines, refresh)) {
                refreshed.add(String.join(".", refresh.path));
            }
        }
        // Joining the list from lines() restores a trailing newline, because that split kept the
        // final empty element.
        return String.join("\n", lines);
    }

    /**
     * Compares the old and the new shipped tree and records each block only the new one has,
     * with everything needed to put it back: the parent path, the shipped block, the blank line
     * above. With {@code refresh}, leaves whose value changed are recorded too.
     *
     * @param skipMarker whether the top-level version marker is left out of the comparison
     */
    static void diff(Map<String, Node> oldNodes, List<String> oldLines, Map<String, Node> newNodes,
                     List<String> newLines, List<String> path, boolean refresh, boolean skipMarker,
                     List<Addition> additions, List<Refresh> refreshes) {
        // prev is the key just before the current one in the newer shipped file, the anchor each
        // addition is inserted after; null for the first key of a mapping.
        String prev = null;
        for (Node node : newNodes.values()) {
            // the marker is set separately, never added or refreshed from the shipped file
            if (skipMarker && path.isEmpty() && node.key.equals("version")) {
                // The skipped marker still becomes prev, so a key shipped right after it lands
                // after the user's own version line when there is one.
                prev = node.key;
                continue;
            }
            // A key missing from the older file is recorded whole, its children included; they are
            // not recorded separately.
            Node have = oldNodes.get(node.key);
            if (have == null) {
                // header is the first comment line above the key, so the check looks at the line
                // above that comment run.
                boolean blank = node.header > 0 && newLines.get(node.header - 1).isBlank();
                additions.add(new Addition(List.copyOf(path), node, prev, newLines, blank));
            } else if (node.isMapping() && have.isMapping()) {
                List<String> sub = new ArrayList<>(path);
                sub.add(node.key);
                diff(have.children, oldLines, node.children, newLines, sub, refresh, skipMarker, additions,
                        refreshes);
            } else if (refresh && node.isLeaf() && have.isLeaf()) {
                // Values are compared as value() renders them, so a changed trailing comment on
                // the key line also counts as a changed value.
                String was = value(have, oldLines);
                if (!was.equals(value(node, newLines))) {
                    List<String> sub = new ArrayList<>(path);
                    sub.add(node.key);
                    refreshes.add(new Refresh(sub, was, node, newLines));
                }
            }
            prev = node.key;
        }
    }

    /**
     * Inserts the block after its previous sibling, or before the first sibling, nested to the
     * siblings' indentation. Returns why it was skipped, null when it was inserted.
     */
    static String insert(List<String> lines, Addition addition) {
        // The user lines are re-parsed on every call because earlier insertions have shifted line
        // positions.
        Map<String, Node> siblings = parse(lines, 0, lines.size());
        Node parent = null;
        for (String part : addition.parent) {
            Node next = siblings.get(part);
            if (next == null) {
                return "parent section missing";
            }
            // A parent with an inline value or a sequence body cannot hold a new key, so the
            // addition is skipped.
            if (next.inline != null || next.sequence) {
                return "parent is not a section";
            }
            parent = next;
            siblings = next.children;
        }
        if (siblings.containsKey(addition.node.key)) {
            return "key already present";
        }
        // A new key takes the indent of the first existing sibling; in an empty section the
        // shipped step width is kept with at least 2 spaces, e.g. a shipped child at 4 under a
        // parent at 0 steps by 4, so under a user parent at 2 it lands at 6.
        int indent = !siblings.isEmpty()
                ? siblings.values().iterator().next().indent
                : parent == null ? 0 : parent.indent + Math.max(2, addition.node.indent - addition.node.parentIndent);
        Node prev = addition.prevKey != null ? siblings.get(addition.prevKey) : null;
        int at;
        // Placement falls back in order: after the previous sibling, before the first sibling's
        // comments when there is no previous key, at the end of the parent section, or at the end
        // of the file.
        if (prev != null) {
            // end leaves out trailing blank and comment lines, so the block lands right after the
            // sibling's last content line, ahead of comments above the following key.
            at = prev.end;
        } else if (addition.prevKey == null && !siblings.isEmpty()) {
            at = siblings.values().iterator().next().header;
        } else if (parent != null) {
            // Also reached when the previous key exists in the shipped file but not in the user's
            // section.
            at = parent.end;
        } else {
            // Trailing blank lines are stepped over so a new top-level block goes before them, not
            // after.
            at = lines.size();
            while (at > 0 && lines.get(at - 1).isBlank()) {
                at--;
            }
        }
        List<String> block = new ArrayList<>();
        // A blank separator is added only when the shipped key had one above it and the insertion
        // point does not already follow a blank line; at index 0 none is added.
        if (addition.followsBlankLine && at > 0 && !lines.get(at - 1).isBlank()) {
            block.add("");
        }
        // The shift can be negative, e.g. a shipped key at 4 placed at 2 gives -2, and it applies
        // to every line of the block so nested lines keep their relative indentation.
        int shift = indent - addition.node.indent;
        // Copying from header brings the shipped comments above the key along with it.
        for (int i = addition.node.header; i < addition.node.end; i++) {
            block.add(shift(addition.shipped.get(i), shift));
        }
        lines.addAll(at, block);
        return null;
    }

    /** Replaces a leaf's value where it stands, without touching the file around it. */
    private static boolean replace(List<String> lines, Refresh refresh) {
        Map<String, Node> siblings = parse(lines, 0, lines.size());
        Node node = null;
        for (int i = 0; i < refresh.path.size(); i++) {
            node = siblings.get(refresh.path.get(i));
            if (node == null) {
                return false;
            }
            if (i < refresh.path.size() - 1) {
                if (!node.isMapping()) {
                    return false;
                }
                siblings = node.children;
            }
        }
        // A value the user edited no longer equals the older shipped value, so it is left alone;
        // so is a key that has since become a section.
        if (node == null || !node.isLeaf() || !value(node, lines).equals(refresh.oldValue)) {
            return false;
        }
        List<String> block = new ArrayList<>();
        int shift = node.indent - refresh.node.indent;
        // Copying from the key line, not the header, keeps the user's comments above the entry and
        // swaps only the key and value lines.
        for (int i = refresh.node.line; i < refresh.node.end; i++) {
            block.add(shift(refresh.shipped.get(i), shift));
        }
        // Removing from the last index down keeps the lower indexes valid while deleting.
        for (int i = node.end - 1; i >= node.line; i--) {
            lines.remove(i);
        }
        lines.addAll(node.line, block);
        return true;
    }

    // --- parsing ------------------------------------------------------------------------

    /** A mapping entry with the extent of its own block, its comments included in {@code header}. */
    static final class Node {
        final String key;
        final int indent;
        /** The parent entry's indent, -2 at the top level. */
        final int parentIndent;
        /**
         * Index of the first line of the unbroken comment run directly above the key line, or the
         * key line itself when there is none.
         */
        final int header;
        final int line;
        /**
         * Exclusive end of the entry's block, with trailing blank and comment lines left out.
         */
        final int end;
        /** The inline value, null when the value is written as a block. */
        final String inline;
        /** Whether the block value is a sequence. */
        boolean sequence;
        /**
         * Holds child entries of a block mapping in file order; empty for inline values and
         * sequences.
         */
        final Map<String, Node> children = new LinkedHashMap<>();

        Node(String key, int indent, int parentIndent, int header, int line, int end, String inline) {
            this.key = key;
            this.indent = indent;
            this.parentIndent = parentIndent;
            this.header = header;
            this.line = line;
            this.end = end;
            this.inline = inline;
        }

        /**
         * An entry with no inline value and no body is both a mapping and a leaf; diff tests the
         * mapping case first.
         */
        boolean isMapping() {
            return inline == null && !sequence;
        }

        boolean isLeaf() {
            return inline != null || sequence || children.isEmpty();
        }
    }

    /** Direct children of the block between {@code from} and {@code to}, in file order. */
    static Map<String, Node> parse(List<String> lines, int from, int to) {
        return parse(lines, from, to, -2);
    }

    private static Map<String, Node> parse(List<String> lines, int from, int to, int parentIndent) {
        Map<String, Node> nodes = new LinkedHashMap<>();
        // The first non-ignorable line fixes this level's indentation; only key lines at exactly
        // that indent become entries here.
        int depth = -1;
        int i = from;
        while (i < to) {
            String line = lines.get(i);
            if (ignorable(line)) {
                i++;
                continue;
            }
            int indent = indentOf(line);
            if (depth < 0) {
                depth = indent;
            }
            String trimmed = line.strip();
            // A dash line reached at this level means the range is a sequence, so parsing stops
            // and returns what was found so far.
            if (trimmed.startsWith("- ") || trimmed.equals("-")) {
                return nodes;
            }
            // Lines at another indent that no earlier entry's block covered, and lines that are
            // not key lines, are stepped over one by one.
            KeyLine key = indent == depth ? keyLine(trimmed) : null;
            if (key == null) {
                i++;
                continue;
            }
            String after = key.inline == null ? firstContent(lines, i + 1, to) : null;
            // Detects a sequence written at the key's own indent, such as "worlds:" followed by "-
            // world" at the same column; those dash lines then belong to the key's block though
            // they are not deeper.
            boolean flatList = after != null && isDash(after) && indentOfFirst(lines, i + 1, to) == depth;
            int next = i + 1;
            // The block runs over blank, comment and deeper lines, plus same-indent dash lines of
            // such a flat list, and stops at the next content line at or above this level.
            while (next < to && (ignorable(lines.get(next)) || indentOf(lines.get(next)) > depth
                    || flatList && indentOf(lines.get(next)) == depth && isDash(lines.get(next).strip()))) {
                next++;
            }
            int end = next;
            while (end > i + 1 && ignorable(lines.get(end - 1))) {
                end--;
            }
            // Comment lines directly above the key join its header; a blank line stops the walk,
            // and it never goes above the start of the range.
            int header = i;
            while (header > from && lines.get(header - 1).strip().startsWith("#")) {
                header--;
            }
            Node node = new Node(key.key, depth, parentIndent, header, i, end, key.inline);
            if (key.inline == null) {
                String first = firstContent(lines, i + 1, end);
                // A body whose first content line starts with a dash is marked as a sequence and
                // not parsed into children.
                if (first != null && (first.startsWith("- ") || first.equals("-"))) {
                    node.sequence = true;
                } else {
                    node.children.putAll(parse(lines, i + 1, end, depth));
                }
            }
            // With duplicate keys at one level, the first occurrence is kept and later ones are
            // ignored.
            nodes.putIfAbsent(node.key, node);
            i = next;
        }
        return nodes;
    }

    /**
     * rest is everything after the colon, stripped; inline is rest unless it is empty or only a
     * comment.
     */
    private record KeyLine(String key, String rest, String inline) {}

    /** Splits "key: value", null when the line is not a mapping entry. */
    static KeyLine keyLine(String trimmed) {
        int colon;
        String key;
        // A quoted key is scanned for its closing quote, honouring backslash escapes in double
        // quotes and doubled quotes in single quotes; the key is the text between the quotes as
        // written, escapes not undone.
        if (!trimmed.isEmpty() && (trimmed.charAt(0) == '"' || trimmed.charAt(0) == '\'')) {
            char quote = trimmed.charAt(0);
            int close = -1;
            for (int k = 1; k < trimmed.length(); k++) {
                char c = trimmed.charAt(k);
                if (quote == '"' && c == '\\') {
                    k++;
                    continue;
                }
                if (c == quote) {
                    if (quote == '\'' && k + 1 < trimmed.length() && trimmed.charAt(k + 1) == '\'') {
                        k++;
                        continue;
                    }
                    close = k;
                    break;
                }
            }
            if (close < 0) {
                return null;
            }
            int j = close + 1;
            while (j < trimmed.length() && trimmed.charAt(j) == ' ') {
                j++;
            }
            // After a quoted key only spaces may come before the colon, which need not be followed
            // by a space.
            if (j >= trimmed.length() || trimmed.charAt(j) != ':') {
                return null;
            }
            colon = j;
            key = trimmed.substring(1, close);
        } else {
            colon = -1;
            for (int k = 0; k < trimmed.length(); k++) {
                char c = trimmed.charAt(k);
                // A space followed by "#" before any key colon starts a comment, so the line is no
                // mapping entry.
                if (c == '#' && k > 0 && trimmed.charAt(k - 1) == ' ') {
                    return null;
                }
                if (c == ':' && (k + 1 == trimmed.length() || trimmed.charAt(k + 1) == ' ')) {
                    colon = k;
                    break;
                }
            }
            // A line with no such colon, or one starting with the colon, is not an entry.
            if (colon <= 0) {
                return null;
            }
            key = trimmed.substring(0, colon).strip();
        }
        String rest = trimmed.substring(colon + 1).strip();
        // An inline comment after the value stays in rest and inline, e.g. "size: 5 # max" gives
        // "5 # max".
        return new KeyLine(key, rest, rest.isEmpty() || rest.startsWith("#") ? null : rest);
    }

    /** The value as written, following lines stripped and joined by newlines, comments and blank lines skipped. */
    static String value(Node node, List<String> lines) {
        // Starts from the key line's rest, so a block value begins with an empty first part, e.g.
        // a list of a and b renders as "\n- a\n- b".
        StringBuilder out = new StringBuilder(keyLine(lines.get(node.line).strip()).rest);
        for (int i = node.line + 1; i < node.end; i++) {
            if (!ignorable(lines.get(i))) {
                out.append('\n').append(lines.get(i).strip());
            }
        }
        return out.toString();
    }

    private static boolean isDash(String trimmed) {
        return trimmed.startsWith("- ") || trimmed.equals("-");
    }

    private static int indentOfFirst(List<String> lines, int from, int to) {
        for (int i = from; i < to; i++) {
            if (!ignorable(lines.get(i))) {
                return indentOf(lines.get(i));
            }
        }
        return -1;
    }

    private static String firstContent(List<String> lines, int from, int to) {
        for (int i = from; i < to; i++) {
            if (!ignorable(lines.get(i))) {
                return lines.get(i).strip();
            }
        }
        return null;
    }

    private static boolean ignorable(String line) {
        String trimmed = line.strip();
        return trimmed.isEmpty() || trimmed.startsWith("#");
    }

    /**
     * Counts every leading whitespace character as one column, tabs included.
     */
    private static int indentOf(String line) {
        return line.length() - line.stripLeading().length();
    }

    /** Moves a line right, or left never cutting into its own text. */
    private static String shift(String line, int by) {
        if (by == 0 || line.isBlank()) {
            return line;
        }
        if (by > 0) {
            return " ".repeat(by) + line;
        }
        // A negative shift removes at most the existing leading whitespace, so a line indented by
        // 1 and shifted by -3 loses just that one space.
        return line.substring(Math.min(-by, indentOf(line)));
    }

    static List<String> lines(String text) {
        // The -1 limit keeps trailing empty strings, so "a\n" gives ["a", ""]; a mutable ArrayList
        // is returned because insert and replace edit it in place.
        return new ArrayList<>(List.of(text.replace("\r\n", "\n").split("\n", -1)));
    }

    static String path(List<String> parent, String key) {
        // Joins a key path with dots, e.g. parent [a, b] and key c give "a.b.c".
        return parent.isEmpty() ? key : String.join(".", parent) + "." + key;
    }
}
