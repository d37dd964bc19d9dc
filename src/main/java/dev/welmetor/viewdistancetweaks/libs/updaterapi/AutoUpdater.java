/*
 * Stages a newer version for the next restart: downloads its file, checks the published hash, and
 * only then writes it into the server's update folder under the running jar's name. A file already
 * there with the right hash is not downloaded again.
 */
package dev.welmetor.viewdistancetweaks.libs.updaterapi;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

public final class AutoUpdater {

    /**
     * Only STAGED and ALREADY_STAGED leave a verified file in the update folder; every other
     * status leaves the target as it was.
     */
    public enum Status { STAGED, ALREADY_STAGED, UP_TO_DATE, DISABLED, DOWNLOAD_FAILED, HASH_MISMATCH, WRITE_FAILED }

    public record Result(Status status, String version, String detail) {}

    private final UpdaterAPI api;
    private final String userAgent;

    public AutoUpdater(UpdaterAPI api, String userAgent) {
        this.api = api;
        this.userAgent = userAgent;
    }

    /**
     * Cheap checks come first (no folder, not newer, no hash), and all of them happen before any
     * file or network access. After that come reuse of an already staged file, download,
     * verification and the write, each with its own status.
     */
    public Result stage(UpdateVersion version, File ownJar, File updateFolder) {
        String number = version.versionNumber();
        if (updateFolder == null) return new Result(Status.DISABLED, number, "the server has no update folder");
        // A result of 0 or below means equal or older. For example, offered "2.16-beta" while
        // running "2.16" compares -1 and gives UP_TO_DATE.
        if (Versions.compare(number, api.currentVersion()) <= 0) return new Result(Status.UP_TO_DATE, number, null);
        // Without a hash nothing is downloaded, and the result is reported as HASH_MISMATCH.
        if (!version.hasHash()) return new Result(Status.HASH_MISMATCH, number, "no published hash");
        Path target = new File(updateFolder, ownJar.getName()).toPath();
        try {
            // Compared ignoring case because HexFormat.of() writes lowercase hex, while the
            // published hash may be uppercase.
            if (Files.isRegularFile(target) && hash(version, Files.readAllBytes(target)).equalsIgnoreCase(version.hash())) {
                return new Result(Status.ALREADY_STAGED, number, target.toString());
            }
        } catch (IOException | NoSuchAlgorithmException ignored) {
            // unreadable or unknown: download again
        }
        byte[] file;
        try {
            file = UpdaterAPI.httpGet(version.downloadUrl(), userAgent);
        } catch (IOException e) {
            return new Result(Status.DOWNLOAD_FAILED, number, e.getMessage());
        }
        try {
            String actual = hash(version, file);
            if (!actual.equalsIgnoreCase(version.hash())) {
                return new Result(Status.HASH_MISMATCH, number, "the downloaded file's " + version.hashAlgorithm()
                        + " is " + actual + ", the published one " + version.hash() + "; not installed");
            }
        } catch (NoSuchAlgorithmException e) {
            return new Result(Status.HASH_MISMATCH, number, "unknown hash algorithm " + version.hashAlgorithm());
        }
        try {
            Files.createDirectories(updateFolder.toPath());
            // Writing to a ".part" sibling and then moving it means the target never holds a
            // half-written jar. REPLACE_EXISTING overwrites a staged file whose hash did not
            // match.
            Path part = target.resolveSibling(target.getFileName() + ".part");
            Files.write(part, file);
            Files.move(part, target, StandardCopyOption.REPLACE_EXISTING);
            return new Result(Status.STAGED, number, target.toString());
        } catch (IOException e) {
            return new Result(Status.WRITE_FAILED, number, e.getMessage());
        }
    }

    private static String hash(UpdateVersion version, byte[] data) throws NoSuchAlgorithmException {
        // The algorithm name goes straight to MessageDigest, e.g. "SHA-256". An unknown name
        // throws NoSuchAlgorithmException, which causes a re-download at the reuse check and
        // HASH_MISMATCH after the download.
        return HexFormat.of().formatHex(MessageDigest.getInstance(version.hashAlgorithm()).digest(data));
    }
}
