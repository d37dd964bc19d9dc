/*
 * Versions from Modrinth's API (GET /project/{id}/version); each version's primary file and its
 * SHA-512. The base URL is the system property vdt.modrinth.url, else Modrinth's public API.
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

/**
 * Reads one project's versions from the Modrinth API and keeps a single download per version; the
 * project id goes into the request path and the user agent is passed to every request.
 */
public final class ModrinthProvider implements UpdateProvider {

    private final String projectId;
    private final String userAgent;

    public ModrinthProvider(String projectId, String userAgent) {
        this.projectId = projectId;
        this.userAgent = userAgent;
    }

    @Override
    public List<UpdateVersion> fetchVersions() throws IOException {
        // The property is read again on each fetch, so setting it just before a check is enough to
        // point the check at another server.
        String base = System.getProperty("vdt.modrinth.url", "https://api.modrinth.com/v2");
        String body = new String(UpdaterAPI.httpGet(base + "/project/" + projectId + "/version", userAgent), StandardCharsets.UTF_8);
        List<UpdateVersion> versions = new ArrayList<>();
        // The response must be a JSON array; each element is one published version.
        for (JsonElement e : JsonParser.parseString(body).getAsJsonArray()) {
            JsonObject v = e.getAsJsonObject();
            JsonObject file = null;
            for (JsonElement f : v.getAsJsonArray("files")) {
                // The first file is the fallback, and any later file flagged primary replaces it.
                // Files [a: not primary, b: primary] pick b; [a, b], neither primary, pick a.
                if (file == null || f.getAsJsonObject().get("primary").getAsBoolean()) file = f.getAsJsonObject();
            }
            // A version with an empty file list has no download and is left out of the result.
            if (file == null) continue;
            List<String> games = new ArrayList<>();
            v.getAsJsonArray("game_versions").forEach(g -> games.add(g.getAsString()));
            // A version without a SHA-512 entry still gets listed, with a null hash.
            JsonElement sha512 = file.getAsJsonObject("hashes").get("sha512");
            versions.add(new UpdateVersion(v.get("version_number").getAsString(), v.get("version_type").getAsString(),
                    games, file.get("url").getAsString(), "SHA-512", sha512 == null ? null : sha512.getAsString()));
        }
        return versions;
    }
}
