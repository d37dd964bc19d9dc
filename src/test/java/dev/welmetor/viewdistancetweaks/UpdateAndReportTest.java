/*
 * Checks the update and report code against local HTTP servers from OutsideServers, each on a
 * freshly found port. The update test points both providers at the local server through their URL
 * properties, finds a served 2.18.0 against a running 2.17.0, and stages the download. Staging
 * must succeed with a matching hash and leave nothing behind on a mismatch. The report tests cover
 * parsing the daily time and a daily upload from a running Harness. They also check that send
 * completes false when nothing listens at the URL.
 */
package dev.welmetor.viewdistancetweaks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import dev.welmetor.viewdistancetweaks.libs.updaterapi.AutoUpdater;
import dev.welmetor.viewdistancetweaks.libs.updaterapi.UpdaterAPI;
import dev.welmetor.viewdistancetweaks.libs.updaterapi.Versions;
import dev.welmetor.viewdistancetweaks.libs.updaterapi.provider.HangarProvider;
import dev.welmetor.viewdistancetweaks.libs.updaterapi.provider.ModrinthProvider;
import dev.welmetor.viewdistancetweaks.report.ReportService;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalTime;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.OutsideServers;

class UpdateAndReportTest {

    @TempDir
    Path dir;

    @Test
    void versionOrder() {
        // Checks four ordering rules: an extra numeric part is newer, a release beats its "-beta",
        // parts compare as numbers (10 is after 9), and a leading "v" or trailing ".0" makes no
        // difference.
        assertTrue(Versions.compare("2.16.1", "2.16") > 0);
        assertTrue(Versions.compare("2.16", "2.16-beta") > 0);
        assertTrue(Versions.compare("2.10", "2.9") > 0);
        assertEquals(0, Versions.compare("v2.16.0", "2.16"));
    }

    /**
     * Binding port 0 lets the system pick a free port; the socket is closed so the next server can
     * bind that port.
     */
    private static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /**
     * Sets both URL properties before building, so both providers ask the local server. 2.17.0 is
     * the running version that served versions are compared with.
     */
    private UpdaterAPI api(int port, Set<String> types) {
        System.setProperty("vdt.modrinth.url", "http://localhost:" + port);
        System.setProperty("vdt.hangar.url", "http://localhost:" + port);
        return UpdaterAPI.builder("2.17.0", "test").acceptedTypes(types)
                .addProvider(new ModrinthProvider("id", "test")).addProvider(new HangarProvider("o", "s", "test")).build();
    }

    @Test
    void checkFindsServedVersionAndStagingChecksTheHash() throws Exception {
        Path jar = Files.writeString(dir.resolve("new.jar"), "new plugin");
        File updates = dir.resolve("update").toFile();
        File own = new File("ViewDistanceTweaks.jar");
        int port = freePort();
        // With false, the server serves a matching hash. The server at 576 passes true, and its
        // download gives HASH_MISMATCH.
        HttpServer good = OutsideServers.start(port, "2.18.0", jar, false);
        try {
            // Only beta is accepted, so the served 2.18.0 is not found.
            assertFalse(api(port, Set.of("beta")).checkForUpdates().found());
            UpdaterAPI api = api(port, Set.of("release"));
            UpdaterAPI.UpdateCheckResult result = api.checkForUpdates();
            assertEquals("2.18.0", result.best().versionNumber());
            // Staging writes the download into the update folder under the running jar's file
            // name.
            assertEquals(AutoUpdater.Status.STAGED, new AutoUpdater(api, "test").stage(result.best(), own, updates).status());
            assertEquals("new plugin", Files.readString(updates.toPath().resolve(own.getName())));
            // Staging the same version again is reported as ALREADY_STAGED.
            assertEquals(AutoUpdater.Status.ALREADY_STAGED, new AutoUpdater(api, "test").stage(result.best(), own, updates).status());
        } finally {
            good.stop(0);
        }
        port = freePort();
        HttpServer bad = OutsideServers.start(port, "2.18.0", jar, true);
        try {
            UpdaterAPI api = api(port, Set.of("release"));
            File other = dir.resolve("other").toFile();
            assertEquals(AutoUpdater.Status.HASH_MISMATCH,
                    new AutoUpdater(api, "test").stage(api.checkForUpdates().best(), own, other).status());
            // A download that fails the hash check leaves no file in the target folder.
            assertFalse(other.toPath().resolve(own.getName()).toFile().exists());
        } finally {
            bad.stop(0);
        }
    }

    @Test
    void dailyTimeParsing() {
        assertEquals(LocalTime.of(4, 0), ReportService.parseDailyTime("04:00"));
        // "25:99" is out of range for HH:mm, and "4pm" does not match the pattern; both give null.
        assertNull(ReportService.parseDailyTime("25:99"));
        assertNull(ReportService.parseDailyTime("4pm"));
    }

    @Test
    void reportPostedToLocalServerHoldsDiagnostics() throws Exception {
        int port = freePort();
        Path jar = Files.writeString(dir.resolve("x.jar"), "x");
        HttpServer server = OutsideServers.start(port, "1.0", jar, false);
        try {
            // A daily time of 00:00 has always passed today, so the first daily tick sends at
            // once.
            Harness h = new Harness(dir, Map.of("report-upload.url", "http://localhost:" + port + "/report",
                    "report-upload.daily.enabled", true, "report-upload.daily.time", "00:00"));
            h.ticks(601, 15);
            // Waits up to 50 × 100 ms = 5 s for the upload to arrive, since the send runs off the
            // main thread.
            for (int i = 0; i < 50 && !new File("reports/report-1.json").exists(); i++) Thread.sleep(100);
            String report = Files.readString(Path.of("reports/report-1.json"));
            // The report must carry the 15 ms tick time fed in above.
            assertTrue(report.contains("\"mspt\":15.0") && report.contains("\"view\":6"), report);
            h.plugin.reloadConfiguration();
            // freePort returns a port nobody listens on, so the next send's connection fails.
            h.plugin.getConfig().set("report-upload.url", "http://localhost:" + freePort() + "/report");
            h.plugin.saveConfig();
            h.plugin.reloadConfiguration();
            // A failed connection makes post return false, so the future completes false well
            // within the 20 s limit.
            assertFalse(h.plugin.reports().send().get(20, TimeUnit.SECONDS));
        } finally {
            server.stop(0);
            // The report folder is removed in finally, so a failing assertion does not leave it
            // behind for later runs.
            new File("reports/report-1.json").delete();
            new File("reports").delete();
        }
    }
}
