/*
 * Brings a user's config file up to date with a shipped default text using line and regex handling
 * rather than a YAML parser. upgrade finds top-level keys the shipped text has and the file lacks;
 * mergeMissingChildren then walks every top-level block both have, inserts missing nested children
 * at the end of their parent and recurses into shared children. The version line is rewritten or
 * prepended, missing top-level blocks are appended under a banner, and a .bak copy is made before
 * the file is overwritten. Keys are recognised only as runs of letters, digits, underscores and
 * hyphens followed by a colon, and nesting is judged by leading whitespace.
 */
package dev.welmetor.viewdistancetweaks.libs.updaterapi.config;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Keeps an existing user config up to date without overwriting it.
 *
 * <p>For each top-level block the shipped file has but the user's lacks, only
 * that <em>block</em> is appended, carrying its leading comments and nested
 * defaults. Anything customized is left byte-for-byte intact.
 *
 * <p>A top-level block the user removed on purpose would be appended again.
 * Use {@link #upgrade(Path, InputStream, int, Set)} to exempt such keys.
 */
public final class ConfigUpgrader {

    private ConfigUpgrader() {
    }

    /**
     * added holds the appended top-level keys followed by the dotted paths of nested children
     * inserted; failure is null unless the run failed, and then the list is empty and
     * versionBumped false.
     */
    public record Result(List<String> added, boolean versionBumped, String failure) {

        /**
         * A failed result reports false here, since its list is empty and versionBumped is false.
         */
        public boolean changedAnything() {
            return !added.isEmpty() || versionBumped;
        }

        public static Result nothing() {
            return new Result(List.of(), false, null);
        }

        /** A failure that did not touch the file. */
        public static Result failed(String reason) {
            return new Result(List.of(), false, reason);
        }
    }

    /**
     * @param userConfig    the server's existing {@code config.yml}
     * @param shipped       the bundled default
     * @param targetVersion the {@code version:} to stamp on the result
     */
    public static Result upgrade(Path userConfig, InputStream shipped, int targetVersion) {
        return upgrade(userConfig, shipped, targetVersion, Set.of());
    }

    /**
     * @param skipKeys top-level keys the user removed on purpose, which must
     *                 not be restored on this upgrade
     */
    public static Result upgrade(Path userConfig, InputStream shipped, int targetVersion,
                                 Set<String> skipKeys) {
        // A null stream means there is nothing to merge from and is reported as no change, not as
        // an error.
        if (shipped == null) {
            return Result.nothing();
        }
        // The try-with-resources closes the caller's stream once it has been read, whatever the
        // outcome.
        try (InputStream in = shipped) {
            return upgrade(userConfig, new String(in.readAllBytes(), StandardCharsets.UTF_8),
                targetVersion, skipKeys);
        } catch (IOException ex) {
            return Result.failed(ex.toString());
        }
    }

    public static Result upgrade(Path userConfig, String shippedYaml, int targetVersion) {
        return upgrade(userConfig, shippedYaml, targetVersion, Set.of());
    }

    public static Result upgrade(Path userConfig, String shippedYaml, int targetVersion,
                                 Set<String> skipKeys) {
        try {
            // A missing or non-regular file yields no change, and no file is created.
            if (!Files.isRegularFile(userConfig)) {
                return Result.nothing();
            }

            String existing = Files.readString(userConfig, StandardCharsets.UTF_8);
            Map<String, String> shippedBlocks = topLevelBlocks(shippedYaml);

            List<String> appended = new ArrayList<>();
            // "version" is never appended as a block, since setVersion handles it; skipKeys only
            // stop top-level appends and do not affect nested merges under blocks the user has.
            for (String key : shippedBlocks.keySet()) {
                if (key.equals("version") || skipKeys.contains(key)) {
                    continue;
                }
                // declaresKey looks only at column 0, so a key that appears in a comment or nested
                // under another block does not count as present.
                if (!declaresKey(existing, key)) {
                    appended.add(key);
                }
            }

            // Where a block the user HAS is missing some of its defaults
            // (a nested section, or a list entry added since they first ran),
            // carry those missing child blocks across too — right where they
            // belong, comments and all. topLevelBlocks can't see them: to it
            // they are part of a parent block that is already present.
            List<String> addedKeys = new ArrayList<>(appended);
            // addedKeys starts as a copy of appended, so nested paths collected here come after
            // the top-level keys, while appended stays top-level only for the banner section.
            String merged = mergeMissingChildren(existing, shippedYaml, addedKeys);

            // A file with no numeric version line reads as 1; with target 3, that counts as a bump
            // and setVersion prepends "version: 3".
            boolean versionBumped = readVersion(existing) < targetVersion;
            // Comparing merged with existing detects nested insertions, because
            // mergeMissingChildren returns its input string itself when nothing was inserted.
            if (appended.isEmpty() && !versionBumped && merged.equals(existing)) {
                return Result.nothing();
            }

            // Back up before writing.
            Files.copy(userConfig, userConfig.resolveSibling(userConfig.getFileName() + ".bak"),
                StandardCopyOption.REPLACE_EXISTING);

            // setVersion runs on the merged text, so nested insertions and the version change go
            // out in one write; the .bak copy just above holds the file as it was before both,
            // replacing any earlier backup.
            StringBuilder out = new StringBuilder(setVersion(merged, targetVersion));
            if (!appended.isEmpty()) {
                // The last line is terminated first, so the banner's blank lines and comment start
                // on lines of their own.
                if (out.charAt(out.length() - 1) != '\n') {
                    out.append('\n');
                }
                out.append("\n\n# ============================================================\n");
                out.append("#   ADDED BY AN UPDATE\n");
                out.append("#   These blocks were missing from this file and were running on\n");
                out.append("#   built-in defaults. They are appended here with their original\n");
                out.append("#   comments; move them wherever you like.\n");
                out.append("# ============================================================\n");
                // Blocks go out in shipped order, each preceded by a blank line and ending with a
                // newline, as the shipped text with its leading comments.
                for (String key : appended) {
                    out.append('\n').append(shippedBlocks.get(key));
                    if (out.charAt(out.length() - 1) != '\n') {
                        out.append('\n');
                    }
                }
            }

            Files.writeString(userConfig, out.toString(), StandardCharsets.UTF_8);
            // The returned list covers nested paths as well as appended top-level keys.
            return new Result(addedKeys, versionBumped, null);
        } catch (IOException | RuntimeException ex) {
            // I/O errors and runtime failures, such as a version number too large to parse, are
            // returned as a failed Result instead of being thrown.
            return Result.failed(ex.toString());
        }
    }

    /**
     * Splits a config into its top-level blocks, keyed by the key on the
     * zero-indent line. Each block keeps the comment lines immediately above it.
     */
    static Map<String, String> topLevelBlocks(String yaml) {
        // LinkedHashMap keeps shipped order, which sets the order of appended blocks; a key seen
        // twice keeps its first position but takes the later block's text.
        Map<String, String> blocks = new LinkedHashMap<>();
        // The limit of -1 keeps trailing empty strings, so a final newline survives as an empty
        // last element and joins round-trip.
        String[] lines = yaml.split("\n", -1);
        Pattern top = Pattern.compile("^([A-Za-z0-9_-]+):.*$");

        int i = 0;
        while (i < lines.length) {
            Matcher m = top.matcher(lines[i]);
            if (!m.matches()) {
                i++;
                continue;
            }
            String key = m.group(1);

            int start = i;
            // Only comment lines starting at column 0 and directly above the key are carried; a
            // blank line stops the scan.
            while (start > 0 && lines[start - 1].startsWith("#")) {
                start--;
            }

            int end = i + 1;
            while (end < lines.length && !top.matcher(lines[end]).matches()) {
                end++;
            }
            // Trim trailing blanks/comments so the next block owns its own.
            int stop = end;
            // Example: lines "foo:", "  a: 1", "", "# about bar", "bar:" give foo just its first
            // two lines, and the comment, sitting directly above bar, becomes bar's leading
            // comment.
            while (stop > i + 1 && (lines[stop - 1].isBlank() || lines[stop - 1].startsWith("#"))) {
                stop--;
            }

            blocks.put(key, String.join("\n", Arrays.copyOfRange(lines, start, stop)));
            // i jumps to the next top-level key or the end, so each line is scanned once as a
            // candidate key.
            i = end;
        }
        return blocks;
    }

    /**
     * For every top-level block the user has, adds the children of its shipped
     * default that the user is missing — recursively, to any depth. Missing
     * entries are inserted at the end of their parent block, with their own
     * leading comments, so a shipped default that grew a new rule or a new
     * section reaches existing servers in place instead of dangling at the end
     * of the file.
     *
     * <p>Only ever adds, and only under blocks the user actually chose to
     * write. A block the user deleted stays deleted.
     */
    static String mergeMissingChildren(String userYaml, String shippedYaml, List<String> added) {
        // Lines are split on LF with any trailing CR removed, so the regexes see clean lines; the
        // output is rejoined with CRLF if the input had any.
        Map<String, String> shippedBlocks = topLevelBlocks(shippedYaml);
        boolean crlf = userYaml.contains("\r\n");
        String[] raw = userYaml.split("\n", -1);
        List<String> lines = new ArrayList<>(raw.length);
        for (String line : raw) {
            lines.add(line.endsWith("\r") ? line.substring(0, line.length() - 1) : line);
        }

        // Bottom-up, so an insertion never moves the ranges queued after it.
        List<Map.Entry<String, int[]>> topRanges = new ArrayList<>(topLevelRanges(lines.toArray(new String[0])).entrySet());
        boolean changed = false;
        for (int i = topRanges.size() - 1; i >= 0; i--) {
            // Ranges come from the user's own lines; a top-level key that the shipped text lacks
            // is skipped.
            String shipped = shippedBlocks.get(topRanges.get(i).getKey());
            if (shipped == null) {
                continue;
            }
            int[] r = topRanges.get(i).getValue();
            // Using |= keeps visiting the remaining blocks after the first change.
            changed |= mergeInto(lines, r[0], r[1], shipped, topRanges.get(i).getKey(), added);
        }
        if (!changed) {
            // The original string is returned untouched, which upgrade relies on to see that
            // nothing changed.
            return userYaml;
        }
        return String.join(crlf ? "\r\n" : "\n", lines);
    }

    /**
     * Adds the shipped children missing under the parent at {@code headerAt},
     * then recurses into the children both have. A parent with a value of its
     * own on the header line (anything after {@code key:} but a comment) is
     * left alone.
     */
    private static boolean mergeInto(List<String> lines, int headerAt, int end, String shippedBlock,
                                     String path, List<String> added) {
        // Everything after the first colon decides whether the header holds an inline value:
        // "rules: [a, b]" leaves "[a, b]" and is skipped, while "rules:  # note" leaves a comment
        // and is merged.
        String rest = lines.get(headerAt).replaceFirst("^[^:]*:", "").trim();
        if (!rest.isEmpty() && !rest.startsWith("#")) {
            return false; // "[a, b]", "value", "{}", "~"
        }

        // The shipped header line is dropped so only its body is split; want maps each child key
        // to its text with leading comments.
        Map<String, String> want = childBlocks(withoutHeader(shippedBlock));
        if (want.isEmpty()) {
            return false; // empty map or list in the default: nothing to add
        }

        // have supplies only the user's child key names; children gives their line ranges in the
        // live list for the recursion below.
        String userBody = String.join("\n", lines.subList(headerAt + 1, end));
        Map<String, String> have = childBlocks(userBody);
        Map<String, int[]> children = childRanges(lines, headerAt + 1, end);

        // Added children take the indent of the user's existing children, or
        // the shipped one when the user has none.
        boolean changed = false;
        // Example: user children at 4 spaces and shipped children at 2 give indent 4, so reindent
        // shifts each added child right by 2.
        int indent = have.isEmpty() ? indentOf(want.values().iterator().next())
            : indentOf(have.values().iterator().next());

        // Missing children go at the end of the block, after every existing
        // child, so the child ranges read above stay valid.
        List<String> toAppend = new ArrayList<>();
        for (Map.Entry<String, String> child : want.entrySet()) {
            if (have.containsKey(child.getKey())) {
                continue;
            }
            // The recorded path is the parent path plus the child key, such as "rules.waterfowl";
            // children nested inside an added child are not listed separately.
            added.add(path + "." + child.getKey());
            toAppend.add(reindent(child.getValue(), indent));
        }
        if (!toAppend.isEmpty()) {
            List<String> block = new ArrayList<>();
            for (String text : toAppend) {
                // Each added child is preceded by a blank line and inserted at end, the trimmed
                // end of the block, so the parent's trailing blank and comment lines stay below
                // the new entries.
                block.add("");
                block.addAll(Arrays.asList(text.split("\n", -1)));
            }
            lines.addAll(end, block);
            changed = true;
        }

        // Existing children bottom-up, so an insertion never moves the ranges
        // of the children not visited yet.
        List<Map.Entry<String, int[]>> existing = new ArrayList<>(children.entrySet());
        // Recursion passes the shipped child text and extends the path; children only the user has
        // are left alone.
        for (int i = existing.size() - 1; i >= 0; i--) {
            String shippedChild = want.get(existing.get(i).getKey());
            if (shippedChild == null) {
                continue;
            }
            int[] r = existing.get(i).getValue();
            changed |= mergeInto(lines, r[0], r[1], shippedChild, path + "." + existing.get(i).getKey(), added);
        }
        return changed;
    }

    /** Drops the {@code key:} header line so only the children are compared. */
    private static String withoutHeader(String blockText) {
        // The first key line at any indent is taken as the header, and it and any comments above
        // it are dropped; text with no key line gives an empty body, so nothing is added.
        String[] all = blockText.split("\n", -1);
        Pattern key = Pattern.compile("^\\s*[A-Za-z0-9_-]+:.*$");
        for (int i = 0; i < all.length; i++) {
            if (key.matcher(all[i]).matches()) {
                return String.join("\n", Arrays.copyOfRange(all, i + 1, all.length));
            }
        }
        return "";
    }

    /**
     * The line ranges of the children one level below a parent: each child's
     * key line plus every line under it up to the next sibling, without
     * trailing blank and comment lines.
     */
    private static Map<String, int[]> childRanges(List<String> lines, int from, int to) {
        // Child depth is the smallest leading-whitespace width among key lines in the range, and
        // only key lines at exactly that width start a child; deeper key lines belong to the child
        // above. Lines like "  - name: x" never match, because "-" followed by a space is not a
        // key.
        Map<String, int[]> ranges = new LinkedHashMap<>();
        Pattern child = Pattern.compile("^(\\s+)([A-Za-z0-9_-]+):.*$");
        int depth = Integer.MAX_VALUE;
        for (int i = from; i < to; i++) {
            Matcher m = child.matcher(lines.get(i));
            if (m.matches()) {
                depth = Math.min(depth, m.group(1).length());
            }
        }
        // No key lines with indentation means no children, and an empty map is returned.
        if (depth == Integer.MAX_VALUE) {
            return ranges;
        }
        int i = from;
        while (i < to) {
            Matcher m = child.matcher(lines.get(i));
            if (m.matches() && m.group(1).length() == depth) {
                int end = i + 1;
                while (end < to) {
                    Matcher next = child.matcher(lines.get(end));
                    if (next.matches() && next.group(1).length() == depth) {
                        break;
                    }
                    end++;
                }
                int stop = end;
                while (stop > i + 1 && (lines.get(stop - 1).isBlank() || lines.get(stop - 1).strip().startsWith("#"))) {
                    stop--;
                }
                // Each range runs from the child's key line up to but excluding stop, so leading
                // comments are not part of it, unlike in childBlocks.
                ranges.put(m.group(2), new int[] { i, stop });
                i = end;
            } else {
                i++;
            }
        }
        return ranges;
    }

    /**
     * Splits a config into the line ranges of its top-level blocks: the key
     * line up to the next top-level key, without trailing blank and comment
     * lines.
     */
    static Map<String, int[]> topLevelRanges(String[] lines) {
        // Same slicing as topLevelBlocks, but returns half-open line ranges without leading
        // comments, and the trim step also treats indented comment lines as comments.
        Map<String, int[]> ranges = new LinkedHashMap<>();
        Pattern top = Pattern.compile("^([A-Za-z0-9_-]+):.*$");
        int i = 0;
        while (i < lines.length) {
            if (!top.matcher(lines[i]).matches()) {
                i++;
                continue;
            }
            int end = i + 1;
            while (end < lines.length && !top.matcher(lines[end]).matches()) {
                end++;
            }
            int stop = end;
            while (stop > i + 1 && (lines[stop - 1].isBlank() || lines[stop - 1].strip().startsWith("#"))) {
                stop--;
            }
            // Rewriting the matched line with $1 yields just the key.
            ranges.put(top.matcher(lines[i]).replaceFirst("$1"), new int[] { i, stop });
            i = end;
        }
        return ranges;
    }

    /**
     * Splits a block's body into its children one level down, keyed by child
     * key. Each child keeps the comment lines immediately above it.
     */
    static Map<String, String> childBlocks(String blockText) {
        // Uses the same depth rule as childRanges, but returns text and keeps the comment lines,
        // at any indent, directly above each child.
        Map<String, String> children = new LinkedHashMap<>();
        String[] lines = blockText.split("\n", -1);
        Pattern child = Pattern.compile("^(\\s+)([A-Za-z0-9_-]+):.*$");
        int depth = Integer.MAX_VALUE;
        for (String line : lines) {
            Matcher m = child.matcher(line);
            if (m.matches()) {
                depth = Math.min(depth, m.group(1).length());
            }
        }
        if (depth == Integer.MAX_VALUE) {
            return children;
        }
        int i = 0;
        while (i < lines.length) {
            Matcher m = child.matcher(lines[i]);
            if (m.matches() && m.group(1).length() == depth) {
                int start = i;
                // Only contiguous comment lines are carried; a blank line stops the scan.
                while (start > 0 && lines[start - 1].strip().startsWith("#")) {
                    start--;
                }
                int end = i + 1;
                while (end < lines.length) {
                    Matcher next = child.matcher(lines[end]);
                    if (next.matches() && next.group(1).length() == depth) {
                        break;
                    }
                    end++;
                }
                int stop = end;
                while (stop > i + 1 && (lines[stop - 1].isBlank() || lines[stop - 1].strip().startsWith("#"))) {
                    stop--;
                }
                children.put(m.group(2), String.join("\n", Arrays.copyOfRange(lines, start, stop)));
                i = end;
            } else {
                i++;
            }
        }
        return children;
    }

    /** Number of leading spaces on the first real line, or a sane default. */
    private static int indentOf(String text) {
        // Counts the leading whitespace, tabs included, of the first line that is neither blank
        // nor a comment.
        for (String line : text.split("\n", -1)) {
            if (!line.isBlank() && !line.strip().startsWith("#")) {
                return line.length() - line.stripLeading().length();
            }
        }
        // 2 is used when the text holds only blank and comment lines.
        return 2;
    }

    /** Moves a whole block (comments included) so its first key sits at {@code target}. */
    private static String reindent(String text, int target) {
        // Example: with target 2 and a first key at 4, shift is -2; a line with only one leading
        // space loses just that one, so no line loses more than its indentation.
        int shift = target - indentOf(text);
        if (shift == 0) {
            return text;
        }
        StringBuilder out = new StringBuilder();
        for (String line : text.split("\n", -1)) {
            if (out.length() > 0) {
                out.append('\n');
            }
            // Blank lines are copied as they are; with a positive shift every other line, comments
            // included, gains the same number of spaces.
            if (line.isBlank()) {
                out.append(line);
            } else if (shift > 0) {
                out.append(" ".repeat(shift)).append(line);
            } else {
                int lead = line.length() - line.stripLeading().length();
                out.append(line.substring(Math.min(-shift, lead)));
            }
        }
        return out.toString();
    }

    /** Whether {@code key} appears as a top-level key in {@code yaml}. */
    static boolean declaresKey(String yaml, String key) {
        // Regex anchored at column 0 to mirror top-level slicing exactly: the
        // shipped key in a comment or nested at indent>0 must not be "found".
        return Pattern.compile("^" + Pattern.quote(key) + ":", Pattern.MULTILINE)
            .matcher(yaml)
            .find();
    }

    /**
     * Only the first "version:" line at column 0 followed by digits counts; no such line yields 1.
     * A digit run too large for int throws NumberFormatException.
     */
    static int readVersion(String yaml) {
        Matcher m = Pattern.compile("^version:\\s*(\\d+)", Pattern.MULTILINE).matcher(yaml);
        return m.find() ? Integer.parseInt(m.group(1)) : 1;
    }

    /**
     * The whole first matching line, including any trailing comment, is replaced by "version: N";
     * a version line without digits does not match, so a new line is prepended.
     */
    static String setVersion(String yaml, int version) {
        Matcher m = Pattern.compile("^version:\\s*\\d+.*$", Pattern.MULTILINE).matcher(yaml);
        if (m.find()) {
            return m.replaceFirst(Matcher.quoteReplacement("version: " + version));
        }
        return "version: " + version + "\n" + yaml;
    }
}
