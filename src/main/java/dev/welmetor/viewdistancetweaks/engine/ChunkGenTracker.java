/* Counts newly generated chunks per world; the engine drains the counts once a second. */
package dev.welmetor.viewdistancetweaks.engine;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.world.ChunkLoadEvent;

public final class ChunkGenTracker implements Listener {

    private final Map<String, Integer> generated = new HashMap<>();

    @EventHandler
    public synchronized void onChunkLoad(ChunkLoadEvent event) {
        if (event.isNewChunk()) generated.merge(event.getWorld().getName(), 1, Integer::sum);
    }

    /** New chunks per world since the last call. */
    synchronized Map<String, Integer> drain() {
        Map<String, Integer> counts = new HashMap<>(generated);
        generated.clear();
        return counts;
    }
}
