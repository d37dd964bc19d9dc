/*
 * Versions from Hangar's API (GET /projects/{owner}/{slug}/versions); each version's Paper download
 * and its SHA-256; the channel name is the release type. The base URL is the system property
 * vdt.hangar.url, else Hangar's public API.
 */
package dev.welmetor.viewdistancetweaks.libs.updaterapi.provider;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.welmetor.viewdistancetweaks.libs.updaterapi.UpdateVersion;
import dev.welmetor.viewdistancetweaks.libs.updaterapi.UpdaterAPI;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Each fetchVersions makes one GET and parses the whole list again; nothing is cached between
 * calls.
 */
public final class HangarProvider implements UpdateProvider {

    private final String owner;
    private final String slug;
    private final String userAgent;

    public HangarProvider(String owner, String slug, String userAgent) {
        this.owner = owner;
        this.slug = slug;
        this.userAgent = userAgent;
    }

    @Override
    public List<UpdateVersion> fetchVersions() throws IOException {
        // Read on every call, so changing the property takes effect on the next check.
        String base = System.getProperty("vdt.hangar.url", "https://hangar.papermc.io/api/v1");
        String body = new String(UpdaterAPI.httpGet(base + "/projects/" + owner + "/" + slug + "/versions", userAgent), StandardCharsets.UTF_8);
        List<UpdateVersion> versions = new ArrayList<>();
        // Only the "result" array is read. If it is absent, Gson returns null and the loop throws
        // a NullPointerException, which UpdaterAPI counts as a provider failure.
        for (JsonElement e : JsonParser.parseString(body).getAsJsonObject().getAsJsonArray("result")) {
            JsonObject v = e.getAsJsonObject();
            JsonObject paper = v.getAsJsonObject("downloads").getAsJsonObject("PAPER");
            // Versions with no Paper download, or with a null downloadUrl, are skipped instead of
            // being returned without a file.
            if (paper == null || paper.get("downloadUrl") == null || paper.get("downloadUrl").isJsonNull()) continue;
            List<String> games = new ArrayList<>();
            // Without a PAPER dependency list the game list stays empty, so the version is dropped
            // whenever UpdaterAPI filters by game version.
            JsonElement deps = v.getAsJsonObject("platformDependencies").get("PAPER");
            if (deps != null) deps.getAsJsonArray().forEach(g -> games.add(g.getAsString()));
            // A missing hash becomes null, which hasHash reports as false, and AutoUpdater then
            // refuses the version.
            JsonElement sha256 = paper.getAsJsonObject("fileInfo").get("sha256Hash");
            // The channel name is lowercased so that "Release" matches the accepted type
            // "release".
            versions.add(new UpdateVersion(v.get("name").getAsString(),
                    v.getAsJsonObject("channel").get("name").getAsString().toLowerCase(Locale.ROOT), games,
                    paper.get("downloadUrl").getAsString(), "SHA-256", sha256 == null ? null : sha256.getAsString()));
        }
        return versions;
    }
}
