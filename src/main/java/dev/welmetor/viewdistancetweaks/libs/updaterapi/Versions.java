/*
 * Orders version strings: numeric parts left to right (missing parts count as 0), then a release
 * above a pre-release of the same numbers ("2.16" > "2.16-beta"), pre-release tags by text.
 */
package dev.welmetor.viewdistancetweaks.libs.updaterapi;

public final class Versions {

    private Versions() {}

    public static int compare(String a, String b) {
        String[] pa = split(a);
        String[] pb = split(b);
        String[] na = pa[0].split("\\.");
        String[] nb = pb[0].split("\\.");
        for (int i = 0; i < Math.max(na.length, nb.length); i++) {
            int c = Long.compare(number(na, i), number(nb, i));
            if (c != 0) return c;
        }
        if (pa[1].isEmpty() || pb[1].isEmpty()) return pb[1].isEmpty() ? (pa[1].isEmpty() ? 0 : -1) : 1;
        return pa[1].compareToIgnoreCase(pb[1]);
    }

    /** {numbers, pre-release tag or ""}; a leading "v" and build metadata after "+" are dropped. */
    private static String[] split(String version) {
        String v = version.trim().replaceFirst("^[vV]", "").replaceFirst("\\+.*$", "");
        int dash = v.indexOf('-');
        return dash < 0 ? new String[] {v, ""} : new String[] {v.substring(0, dash), v.substring(dash + 1)};
    }

    private static long number(String[] parts, int i) {
        if (i >= parts.length) return 0;
        String digits = parts[i].replaceFirst("^(\\d*).*$", "$1");
        return digits.isEmpty() ? 0 : Long.parseLong(digits);
    }
}
