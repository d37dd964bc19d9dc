/* Stand-in for Paper's org.bukkit.util.Vector: a mutable 3D vector. */
package org.bukkit.util;

public class Vector {
    private double x, y, z;

    public Vector(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }

    /**
     * There is no getY, unlike Bukkit's Vector.
     */
    public double getX() { return x; }
    public double getZ() { return z; }
    public double lengthSquared() { return x * x + y * y + z * z; }
    public Vector setY(double y) { this.y = y; return this; }
    public Vector add(Vector o) { x += o.x; y += o.y; z += o.z; return this; }
    public Vector subtract(Vector o) { x -= o.x; y -= o.y; z -= o.z; return this; }
    public Vector multiply(double m) { x *= m; y *= m; z *= m; return this; }
    public Vector normalize() { return multiply(1 / Math.sqrt(lengthSquared())); }
}
