/* Stand-in for Paper's org.bukkit.Chunk: coordinates, world and load level. */
package org.bukkit;

/**
 * This is a class here, where Bukkit's Chunk is an interface.
 */
public class Chunk {
    public enum LoadLevel { UNLOADED, INACCESSIBLE, BORDER, TICKING, ENTITY_TICKING }

    private final World world;
    private final int x;
    private final int z;
    LoadLevel level = LoadLevel.UNLOADED;

    Chunk(World world, int x, int z) { this.world = world; this.x = x; this.z = z; }

    public World getWorld() { return world; }
    public int getX() { return x; }
    public int getZ() { return z; }
    public LoadLevel getLoadLevel() { return level; }
}
