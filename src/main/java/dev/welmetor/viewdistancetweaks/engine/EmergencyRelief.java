/*
 * The chunk-generation safeguard's relief: lowers a world's view distance while players generate
 * chunks too fast and remembers the distance it had, which release and restoreAll put back.
 */
package dev.welmetor.viewdistancetweaks.engine;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.plugin.java.JavaPlugin;

public final class EmergencyRelief {

    /** Seconds below the threshold before the relief ends. */
    static final int CALM_SECONDS = 10;

    private final JavaPlugin plugin;
    private final DistanceEngine engine;
    /** World name -> view distance before the relief. */
    private final Map<String, Integer> saved = new ConcurrentHashMap<>();

    EmergencyRelief(JavaPlugin plugin, DistanceEngine engine) {
        this.plugin = plugin;
        this.engine = engine;
    }

    void engage(World world, int view, int rate, double mspt) {
        if (saved.containsKey(world.getName()) || view >= world.getViewDistance()) return;
        saved.put(world.getName(), world.getViewDistance());
        plugin.getLogger().warning(String.format("Chunk generation safeguard: %d new chunks/s in %s at MSPT %.1f"
                + " - view distance lowered to %d until it calms down.", rate, world.getName(), mspt, view));
        engine.setDistances(world, view, world.getSimulationDistance(), "emergency relief");
    }

    void release(World world) {
        Integer view = saved.remove(world.getName());
        if (view == null) return;
        plugin.getLogger().info("Chunk generation in " + world.getName() + " calmed down - view distance back to " + view + ".");
        engine.setDistances(world, view, world.getSimulationDistance(), "relief ended");
    }

    public boolean isActive(World world) {
        return saved.containsKey(world.getName());
    }

    public Set<String> activeWorlds() {
        return saved.keySet();
    }

    /** Puts back every distance the relief lowered. */
    public void restoreAll() {
        for (String name : Set.copyOf(saved.keySet())) {
            World world = Bukkit.getWorld(name);
            if (world != null) release(world); else saved.remove(name);
        }
    }
}
