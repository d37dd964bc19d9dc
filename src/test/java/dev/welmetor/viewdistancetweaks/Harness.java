/*
 * Starts a fresh StandInServer under the given root and enables the plugin the way the server
 * would, from the built plugin.yml. When overrides are given, they are merged into the built
 * config.yml, which is written to the data folder before enabling. The tests then drive the plugin
 * through ticks, which advances the server and records a chosen tick time, and vdt, which runs
 * /vdt as a sender with every permission and returns the messages it got.
 */
package dev.welmetor.viewdistancetweaks;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.PluginDescriptionFile;

import standin.StandInServer;

/** Starts the plug-in in the stand-in server the way the server does, with config overrides. */
public final class Harness {
    public final StandInServer server;
    public final ViewDistanceTweaks plugin = new ViewDistanceTweaks();
    public final File dataFolder;

    public Harness(Path root, Map<String, Object> overrides) throws Exception {
        server = new StandInServer(root.toFile(), List.of());
        dataFolder = new File(root.toFile(), "plugins/ViewDistanceTweaks");
        // With no overrides, no config.yml is written here, so the plugin starts from its own
        // first-run files.
        if (!overrides.isEmpty()) {
            // Needs a build that has already copied the resources to target/classes. Dotted keys
            // such as "preload.enabled" are set as nested paths.
            YamlConfiguration config = YamlConfiguration.loadConfiguration(new File("target/classes/config.yml"));
            overrides.forEach(config::set);
            config.save(new File(dataFolder, "config.yml"));
        }
        try (FileInputStream in = new FileInputStream("target/classes/plugin.yml")) {
            server.enable(plugin, new PluginDescriptionFile(in), new File(root.toFile(), "ViewDistanceTweaks.jar"));
        }
    }

    /** Ticks the server; each tick is recorded as taking msptMillis. */
    public void ticks(int n, double msptMillis) throws InterruptedException {
        for (int i = 0; i < n; i++) {
            server.tick();
            // Milliseconds become nanoseconds, so 80 ms is recorded as 80_000_000. The time is
            // recorded after the tick has run.
            server.server().recordTick((long) (msptMillis * 1_000_000));
        }
    }

    /** Runs a /vdt command and returns what it answered. */
    public List<String> vdt(String... args) {
        List<String> out = new ArrayList<>();
        CommandSender sender = new CommandSender() {
            @Override public void sendMessage(String message) { out.add(message); }
            // Granting every permission lets each subcommand reach its own handling rather than a
            // permission refusal.
            @Override public boolean hasPermission(String permission) { return true; }
            @Override public String getName() { return "tester"; }
        };
        plugin.getCommand("vdt").execute(sender, "vdt", args);
        return out;
    }
}
