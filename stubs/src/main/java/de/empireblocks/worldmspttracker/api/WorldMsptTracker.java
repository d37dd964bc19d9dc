/*
 * Stand-in for the WorldMsptTracker plug-in and its API: the server reports how long each world
 * took in each tick, and samples() gives each world's average over the last 100 ticks.
 */
package de.empireblocks.worldmspttracker.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.plugin.java.JavaPlugin;

public class WorldMsptTracker extends JavaPlugin {
    private final Map<String, long[]> times = new ConcurrentHashMap<>();

    public void record(World world, long nanos) {
        times.computeIfAbsent(world.getName(), n -> new long[100])[Bukkit.getCurrentTick() % 100] = nanos;
    }

    public List<WorldMsptSample> samples() {
        List<WorldMsptSample> out = new ArrayList<>();
        for (World w : Bukkit.getWorlds()) {
            long sum = 0;
            for (long t : times.getOrDefault(w.getName(), new long[100])) sum += t;
            out.add(new WorldMsptSample(w, sum / 100 / 1e6));
        }
        return out;
    }
}
