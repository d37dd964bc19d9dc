/*
 * Stand-in for Paper's org.bukkit.World. It keeps the chunks loaded around its players (each
 * player's own view distance, else the world's) plus chunks requested through getChunkAtAsync,
 * which stay loaded for 100 ticks, remembers which chunks were ever generated, and fires
 * ChunkLoadEvent for every chunk it loads. Chunks inside a player's simulation distance tick.
 */
package org.bukkit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.bukkit.entity.Player;
import org.bukkit.event.world.ChunkLoadEvent;

public class World {
    private final String name;
    private volatile int viewDistance = 10;
    private volatile int simulationDistance = 10;
    private final Set<Long> generated = new HashSet<>();
    private final Map<Long, Chunk> loaded = new HashMap<>();
    private final Map<Long, Integer> tickets = new HashMap<>();

    public World(String name) { this.name = name; }

    public String getName() { return name; }
    public int getViewDistance() { return viewDistance; }
    public int getSimulationDistance() { return simulationDistance; }
    public void setViewDistance(int d) { viewDistance = Math.max(2, Math.min(32, d)); }
    public void setSimulationDistance(int d) { simulationDistance = Math.max(2, Math.min(32, d)); }

    public List<Player> getPlayers() {
        List<Player> list = new ArrayList<>();
        for (Player p : Bukkit.getOnlinePlayers()) if (p.getWorld() == this) list.add(p);
        return list;
    }

    public synchronized Chunk[] getLoadedChunks() { return loaded.values().toArray(new Chunk[0]); }

    /** Loads (and, when allowed, generates) the chunk; completes with null when it may not generate. */
    public synchronized CompletableFuture<Chunk> getChunkAtAsync(int x, int z, boolean generate) {
        long key = key(x, z);
        if (!generate && !generated.contains(key)) return CompletableFuture.completedFuture(null);
        tickets.put(key, Bukkit.getCurrentTick() + 100);
        Chunk chunk = load(key, x, z);
        if (chunk.getLoadLevel() == Chunk.LoadLevel.UNLOADED) chunk.level = Chunk.LoadLevel.INACCESSIBLE;
        return CompletableFuture.completedFuture(chunk);
    }

    /** Called once a tick by the stand-in server: loads what players need, unloads the rest. */
    public synchronized void refresh() {
        Map<Long, Chunk.LoadLevel> wanted = new HashMap<>();
        int now = Bukkit.getCurrentTick();
        tickets.values().removeIf(until -> until < now);
        for (long key : tickets.keySet()) wanted.put(key, Chunk.LoadLevel.INACCESSIBLE);
        for (Player p : getPlayers()) {
            int cx = p.getLocation().getBlockX() >> 4, cz = p.getLocation().getBlockZ() >> 4;
            int view = p.getViewDistance(), sim = Math.min(view, p.getSimulationDistance());
            for (int x = -view; x <= view; x++) {
                for (int z = -view; z <= view; z++) {
                    boolean ticking = Math.abs(x) <= sim && Math.abs(z) <= sim;
                    wanted.merge(key(cx + x, cz + z), ticking ? Chunk.LoadLevel.ENTITY_TICKING
                            : Chunk.LoadLevel.BORDER, (a, b) -> a.compareTo(b) >= 0 ? a : b);
                }
            }
        }
        loaded.keySet().removeIf(k -> !wanted.containsKey(k));
        for (Map.Entry<Long, Chunk.LoadLevel> e : wanted.entrySet()) {
            long k = e.getKey();
            load(k, (int) (k >> 32), (int) k).level = e.getValue();
        }
    }

    private Chunk load(long key, int x, int z) {
        Chunk chunk = loaded.get(key);
        if (chunk == null) {
            chunk = new Chunk(this, x, z);
            loaded.put(key, chunk);
            boolean isNew = generated.add(key);
            Bukkit.getPluginManager().callEvent(new ChunkLoadEvent(chunk, isNew));
        }
        return chunk;
    }

    private static long key(int x, int z) { return ((long) x << 32) | (z & 0xffffffffL); }
}
