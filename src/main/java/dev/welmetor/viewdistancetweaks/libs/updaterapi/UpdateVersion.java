/* One published version: number, release type, game versions, its file and the file's published hash. */
package dev.welmetor.viewdistancetweaks.libs.updaterapi;

import java.util.List;

public record UpdateVersion(String versionNumber, String type, List<String> gameVersions,
                            String downloadUrl, String hashAlgorithm, String hash) {

    public boolean hasHash() {
        return hash != null && !hash.isBlank();
    }
}
