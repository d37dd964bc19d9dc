/*
 * Stand-in for the outside servers the plug-in talks to, on localhost: a Modrinth-shaped
 * (GET /project/{id}/version) and a Hangar-shaped (GET /projects/{owner}/{slug}/versions) version
 * list offering one version whose file is JAR, with its SHA-512 and SHA-256 (with "badhash" the
 * published hashes are those of other bytes); GET /files/NAME serves the jar; and a report
 * endpoint, POST /report, that stores each report under reports/ and prints it.
 * Usage: java -cp stand-in-server.jar standin.OutsideServers PORT VERSION JAR [badhash]
 */
package standin;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class OutsideServers {

    public static HttpServer start(int port, String version, Path jar, boolean badHash) throws Exception {
        byte[] file = Files.readAllBytes(jar);
        byte[] hashed = badHash ? "other bytes".getBytes(StandardCharsets.UTF_8) : file;
        String sha512 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-512").digest(hashed));
        String sha256 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(hashed));
        String base = "http://localhost:" + port;
        String name = "ViewDistanceTweaks-" + version + ".jar";
        List<String> games = List.of("1.21.3", "1.21.4");
        Gson gson = new Gson();
        String modrinth = gson.toJson(List.of(Map.of("version_number", version, "version_type", "release",
                "game_versions", games, "files", List.of(Map.of("url", base + "/files/" + name, "filename", name,
                        "primary", true, "hashes", Map.of("sha512", sha512))))));
        String hangar = gson.toJson(Map.of("result", List.of(Map.of("name", version, "channel", Map.of("name", "Release"),
                "platformDependencies", Map.of("PAPER", games), "downloads", Map.of("PAPER", Map.of(
                        "downloadUrl", base + "/files/" + name, "fileInfo", Map.of("name", name, "sha256Hash", sha256)))))));
        AtomicInteger reports = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/project/", ex -> reply(ex, modrinth.getBytes(StandardCharsets.UTF_8)));
        server.createContext("/projects/", ex -> reply(ex, hangar.getBytes(StandardCharsets.UTF_8)));
        server.createContext("/files/", ex -> reply(ex, file));
        server.createContext("/report", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            File out = new File("reports", "report-" + reports.incrementAndGet() + ".json");
            out.getParentFile().mkdirs();
            Files.writeString(out.toPath(), body);
            System.out.println("Report received (" + out + "): " + body);
            reply(ex, "{\"ok\":true}".getBytes(StandardCharsets.UTF_8));
        });
        server.start();
        return server;
    }

    private static void reply(HttpExchange ex, byte[] body) throws IOException {
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]), args[1], Path.of(args[2]), args.length > 3 && args[3].equals("badhash"));
        System.out.println("Stand-in update providers and report server on http://localhost:" + args[0]);
    }
}
