/*
 * Generates every chunk of a world within a square radius (in chunks) around 0,0 through
 * getChunkAtAsync, a few per tick and only while the average MSPT stays under pre-generator.max-mspt.
 * Progress is saved to pregen.yml in the data folder on shutdown and resumed by loadState.
 */
package dev.welmetor.viewdistancetweaks.engine;

import dev.welmetor.viewdistancetweaks.config.VdtConfig;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class PreGenerator {

    private final JavaPlugin plugin;
    private final VdtConfig config;
    private final MsptTracker msptTracker;
    private final AtomicInteger done = new AtomicInteger();
    private volatile String world;
    private volatile boolean running;
    private int radius;
    private int next;

    PreGenerator(JavaPlugin plugin, VdtConfig config, MsptTracker msptTracker) {
        this.plugin = plugin;
        this.config = config;
        this.msptTracker = msptTracker;
    }

    /** Starts generating; false while another run is going. */
    public boolean start(World target, int radiusChunks) {
        if (running) return false;
        begin(target.getName(), radiusChunks, 0);
        return true;
    }

    private void begin(String worldName, int radiusChunks, int processed) {
        world = worldName;
        radius = radiusChunks;
        next = processed;
        done.set(processed);
        running = true;
    }

    /** Cancels the run and forgets its progress. */
    public void stop() {
        running = false;
        stateFile().delete();
    }

    void tick() {
        if (!running || msptTracker.getAverageMspt() > config.pregenMaxMspt) return;
        World w = Bukkit.getWorld(world);
        if (w == null) {
            plugin.getLogger().warning("Pre-generation stopped: world " + world + " is gone.");
            stop();
            return;
        }
        int side = 2 * radius + 1;
        for (int i = 0; i < config.pregenChunksPerTick && next < totalChunks()
                && next - done.get() < 4 * config.pregenChunksPerTick; i++, next++) {
            w.getChunkAtAsync(next % side - radius, next / side - radius, true).thenRun(done::incrementAndGet);
        }
        if (done.get() >= totalChunks()) {
            plugin.getLogger().info("Pre-generation of " + world + " finished: " + totalChunks() + " chunks.");
            stop();
        }
    }

    public boolean isRunning() { return running; }
    public String world() { return world; }
    public int processedCount() { return done.get(); }
    public int totalChunks() { return (2 * radius + 1) * (2 * radius + 1); }

    private File stateFile() {
        return new File(plugin.getDataFolder(), "pregen.yml");
    }

    /** Saves the progress of a running pre-generation so the next start resumes it. */
    public void shutdown() {
        if (!running) return;
        running = false;
        YamlConfiguration state = new YamlConfiguration();
        state.set("world", world);
        state.set("radius", radius);
        state.set("processed", done.get());
        try {
            state.save(stateFile());
        } catch (IOException e) {
            plugin.getLogger().warning("Could not save the pre-generation progress: " + e.getMessage());
        }
    }

    /** Resumes saved progress; true when there was some. */
    public boolean loadState() {
        File file = stateFile();
        if (!file.isFile()) return false;
        YamlConfiguration state = YamlConfiguration.loadConfiguration(file);
        String name = state.getString("world");
        if (name == null || Bukkit.getWorld(name) == null) {
            plugin.getLogger().warning("Saved pre-generation progress names no loaded world - discarded.");
            file.delete();
            return false;
        }
        begin(name, state.getInt("radius", 0), state.getInt("processed", 0));
        return true;
    }
}
