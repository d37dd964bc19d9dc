/*
 * Asks every provider for its versions, keeps those of an accepted release type (and, with
 * detectMinecraftVersion, those listing the server's game version), and returns the highest. A
 * provider that fails is logged and skipped; when all fail the check throws.
 */
package dev.welmetor.viewdistancetweaks.libs.updaterapi;

import dev.welmetor.viewdistancetweaks.libs.updaterapi.provider.UpdateProvider;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import org.bukkit.Bukkit;

/**
 * All fields are fixed at build time, and the provider list is its own copy, so a checkForUpdates
 * call sees the configuration as it was when build ran.
 */
public final class UpdaterAPI {

    private final String currentVersion;
    private final String userAgent;
    private final Set<String> acceptedTypes;
    private final Logger logger;
    private final List<UpdateProvider> providers;
    private final String gameVersion;

    /**
     * best is null when no provider returned a version that passed the filters; found() then
     * reports false.
     */
    public record UpdateCheckResult(UpdateVersion best) {
        public boolean found() {
            return best != null;
        }
    }

    public static final class Builder {
        private final String currentVersion;
        private final String userAgent;
        /**
         * By default only versions whose type is exactly "release" are accepted; providers must
         * supply the type in this form.
         */
        private Set<String> acceptedTypes = Set.of("release");
        private Logger logger = Logger.getLogger("UpdaterAPI");
        private final List<UpdateProvider> providers = new ArrayList<>();
        private String gameVersion;

        private Builder(String currentVersion, String userAgent) {
            this.currentVersion = currentVersion;
            this.userAgent = userAgent;
        }

        /**
         * Copied, so later changes to the caller's set do not reach the builder. Set.copyOf also
         * rejects null elements.
         */
        public Builder acceptedTypes(Set<String> types) { acceptedTypes = Set.copyOf(types); return this; }
        public Builder logger(Logger l) { logger = l; return this; }
        public Builder addProvider(UpdateProvider provider) { providers.add(provider); return this; }

        /** Only versions listing the running game version ("1.21.4" from "1.21.4-R0.1-SNAPSHOT"). */
        public Builder detectMinecraftVersion() {
            // Keeps the text before the first "-"; without detectMinecraftVersion, gameVersion
            // stays null and no game-version filter applies.
            gameVersion = Bukkit.getBukkitVersion().split("-")[0];
            return this;
        }

        public UpdaterAPI build() {
            return new UpdaterAPI(this);
        }
    }

    private UpdaterAPI(Builder b) {
        currentVersion = b.currentVersion;
        userAgent = b.userAgent;
        acceptedTypes = b.acceptedTypes;
        logger = b.logger;
        // Copied so that adding providers to the builder after build does not change this
        // instance.
        providers = List.copyOf(b.providers);
        gameVersion = b.gameVersion;
    }

    public static Builder builder(String currentVersion, String userAgent) {
        return new Builder(currentVersion, userAgent);
    }

    public String currentVersion() {
        return currentVersion;
    }

    /**
     * Providers are asked in the order they were added, and one best version is kept across all of
     * them.
     */
    public UpdateCheckResult checkForUpdates() throws IOException {
        UpdateVersion best = null;
        List<String> failures = new ArrayList<>();
        for (UpdateProvider provider : providers) {
            try {
                for (UpdateVersion v : provider.fetchVersions()) {
                    if (!acceptedTypes.contains(v.type())) continue;
                    if (gameVersion != null && !v.gameVersions().contains(gameVersion)) continue;
                    // Strictly greater, so among equal version numbers the one seen first (earlier
                    // provider, earlier in its list) is kept.
                    if (best == null || Versions.compare(v.versionNumber(), best.versionNumber()) > 0) best = v;
                }
            } catch (IOException | RuntimeException e) {
                failures.add(provider.getClass().getSimpleName() + ": " + e);
                // Logged at FINE, which the default logging level hides; the full text only
                // surfaces if every provider fails.
                logger.fine("Update provider failed: " + e);
            }
        }
        // Throws only when every provider failed. With 2 providers and 1 failure, the other's
        // result is returned, even if that result is null. With no providers there is nothing to
        // fail, and a not-found result is returned.
        if (!providers.isEmpty() && failures.size() == providers.size()) {
            throw new IOException(String.join("; ", failures));
        }
        return new UpdateCheckResult(best);
    }

    /** GET with the user agent; a status other than 2xx is an IOException. */
    public static byte[] httpGet(String url, String userAgent) throws IOException {
        try {
            // A new client is built for each call: 10 s connect timeout, 30 s for the whole
            // request, and redirects followed except from HTTPS to HTTP.
            HttpResponse<byte[]> response = HttpClient.newBuilder()
                    .connectTimeout(Duration.ofSeconds(10))
                    .followRedirects(HttpClient.Redirect.NORMAL)
                    .build()
                    .send(HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(30))
                            .header("User-Agent", userAgent).GET().build(), HttpResponse.BodyHandlers.ofByteArray());
            // For example, a 404 gives 404/100 = 4, which is not 2, so the call throws "HTTP 404
            // from <url>"; a redirect that was not followed fails the same way.
            if (response.statusCode() / 100 != 2) throw new IOException("HTTP " + response.statusCode() + " from " + url);
            return response.body();
        } catch (InterruptedException e) {
            // The interrupt flag is restored before converting to IOException, so the calling
            // thread still sees that it was interrupted.
            Thread.currentThread().interrupt();
            throw new IOException("interrupted", e);
        }
    }
}
