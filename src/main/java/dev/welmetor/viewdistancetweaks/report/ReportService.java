/*
 * Sends the anonymised diagnostics report (the recorder's snapshot as JSON, no player names or
 * addresses) to report-upload.url: once a day after report-upload.daily.time when the daily report
 * is on, and at once through send (/vdt report). The upload runs off the main thread.
 */
package dev.welmetor.viewdistancetweaks.report;

import com.google.gson.Gson;

import dev.welmetor.viewdistancetweaks.config.VdtConfig;
import dev.welmetor.viewdistancetweaks.engine.DiagnosticsRecorder;
import dev.welmetor.viewdistancetweaks.util.SchedulerAdapter;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.concurrent.CompletableFuture;

import org.bukkit.plugin.java.JavaPlugin;

public final class ReportService {

    private static final String PRIVACY_URL = "https://welmetor.dev/viewdistancetweaks/report-privacy";

    private final JavaPlugin plugin;
    private final VdtConfig config;
    private final SchedulerAdapter scheduler;
    private final DiagnosticsRecorder diagnostics;
    private volatile LocalDate lastSentDay;

    public ReportService(JavaPlugin plugin, VdtConfig config, SchedulerAdapter scheduler,
                         DiagnosticsRecorder diagnostics) {
        this.plugin = plugin;
        this.config = config;
        this.scheduler = scheduler;
        this.diagnostics = diagnostics;
    }

    /** HH:mm as a time of day, anything else null. */
    public static LocalTime parseDailyTime(String text) {
        try {
            return LocalTime.parse(text == null ? "" : text.trim(), DateTimeFormatter.ofPattern("HH:mm"));
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    public String privacyUrl() {
        return PRIVACY_URL;
    }

    /** Sends the daily report once the daily time has passed today, once a day. */
    public void tickDaily() {
        if (!config.reportDailyEnabled) return;
        LocalTime at = parseDailyTime(config.reportDailyTime);
        LocalDate today = LocalDate.now();
        if (at == null || today.equals(lastSentDay) || LocalTime.now().isBefore(at)) return;
        lastSentDay = today;
        send();
    }

    /** Posts a report now; completes with whether the server took it. */
    public CompletableFuture<Boolean> send() {
        String json = new Gson().toJson(diagnostics.snapshot());
        String url = config.reportUrl;
        CompletableFuture<Boolean> result = new CompletableFuture<>();
        scheduler.runAsync(() -> result.complete(post(url, json)));
        return result;
    }

    private boolean post(String url, String json) {
        try {
            HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                    .timeout(Duration.ofSeconds(15))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(json))
                    .build();
            HttpResponse<String> response = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build()
                    .send(request, HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() / 100 != 2) {
                plugin.getLogger().warning("Diagnostics report upload to " + url + " failed: HTTP " + response.statusCode());
                return false;
            }
            plugin.getLogger().info("Diagnostics report sent to " + url + ".");
            return true;
        } catch (Exception e) {
            plugin.getLogger().warning("Diagnostics report upload to " + url + " failed: " + e);
            return false;
        }
    }
}
