/* Stand-in for Paper's org.bukkit.Location: world, position and yaw/pitch. */
package org.bukkit;

import org.bukkit.util.Vector;

public class Location implements Cloneable {
    private final World world;
    private final double x, y, z;
    private final float yaw, pitch;

    public Location(World world, double x, double y, double z, float yaw, float pitch) {
        this.world = world; this.x = x; this.y = y; this.z = z; this.yaw = yaw; this.pitch = pitch;
    }

    public World getWorld() { return world; }
    public boolean isWorldLoaded() { return world != null && Bukkit.getWorlds().contains(world); }
    public double getX() { return x; }
    public double getZ() { return z; }
    public float getYaw() { return yaw; }
    public int getBlockX() { return (int) Math.floor(x); }
    public int getBlockZ() { return (int) Math.floor(z); }
    public Vector toVector() { return new Vector(x, y, z); }

    /**
     * There is no world check here, while Bukkit's Location.distance throws
     * IllegalArgumentException for locations in different or null worlds.
     */
    public double distance(Location o) {
        return Math.sqrt((x - o.x) * (x - o.x) + (y - o.y) * (y - o.y) + (z - o.z) * (z - o.z));
    }

    /** Unit vector the yaw and pitch point at (yaw 0 = +z, 90 = -x). */
    public Vector getDirection() {
        double ry = Math.toRadians(yaw), rp = Math.toRadians(pitch);
        return new Vector(-Math.sin(ry) * Math.cos(rp), -Math.sin(rp), Math.cos(ry) * Math.cos(rp));
    }

    @Override
    public Location clone() { return new Location(world, x, y, z, yaw, pitch); }
}
