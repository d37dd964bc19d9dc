/*
 * Stand-in for Paper's org.bukkit.entity.Player: position, world, its own view and simulation
 * distance (the world's until set), the client's requested view distance, and chat messages, which
 * the stand-in server prints.
 */
package org.bukkit.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.command.CommandSender;

public class Player implements CommandSender, OfflinePlayer {
    private final String name;
    private volatile Location location;
    private volatile int viewDistance = -1;
    private volatile int simulationDistance = -1;
    private volatile boolean online = true;

    public Player(String name, Location location) { this.name = name; this.location = location; }

    @Override public String getName() { return name; }
    @Override public void sendMessage(String message) { System.out.println("[to " + name + "] " + message); }
    /**
     * Every permission check passes in this stub, unlike Paper, which checks the permissions the
     * player actually holds.
     */
    @Override public boolean hasPermission(String permission) { return true; }
    public UUID getUniqueId() { return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)); }
    public boolean isOnline() { return online; }
    public void setOnline(boolean online) { this.online = online; }
    public Location getLocation() { return location.clone(); }
    public void setLocation(Location location) { this.location = location; }
    public World getWorld() { return location.getWorld(); }
    /**
     * Fixed at 12 here; Paper reports the view distance the client sent.
     */
    public int getClientViewDistance() { return 12; }
    public int getViewDistance() { return viewDistance < 0 ? getWorld().getViewDistance() : viewDistance; }
    public void setViewDistance(int d) { viewDistance = Math.max(2, Math.min(32, d)); }
    public int getSimulationDistance() { return simulationDistance < 0 ? getWorld().getSimulationDistance() : simulationDistance; }
    public void setSimulationDistance(int d) { simulationDistance = Math.max(2, Math.min(32, d)); }

    /** Folia only; the stand-in server is not Folia. */
    public EntityScheduler getScheduler() { throw new UnsupportedOperationException("not Folia"); }
}
