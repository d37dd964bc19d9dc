/* Stand-in for Paper's org.bukkit.event.world.ChunkLoadEvent. */
package org.bukkit.event.world;

import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.event.Event;

/**
 * Extends Event directly, unlike Bukkit, where it is a ChunkEvent.
 */
public class ChunkLoadEvent extends Event {
    private final Chunk chunk;
    private final boolean newChunk;

    public ChunkLoadEvent(Chunk chunk, boolean newChunk) {
        this.chunk = chunk;
        this.newChunk = newChunk;
    }

    public Chunk getChunk() { return chunk; }
    public World getWorld() { return chunk.getWorld(); }
    public boolean isNewChunk() { return newChunk; }
}
