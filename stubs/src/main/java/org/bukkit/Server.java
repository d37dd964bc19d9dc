/*
 * Stand-in for Paper's org.bukkit.Server: holds the worlds, online players, plugin manager and
 * scheduler, and the last 100 tick durations in nanoseconds (indexed by tick % 100, as Paper does).
 */
package org.bukkit;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {
    private final List<World> worlds = new ArrayList<>();
    private final Map<String, Player> players = new ConcurrentHashMap<>();
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler;
    private final File updateFolder;
    private final long[] tickTimes = new long[100];
    private volatile int currentTick;

    public Server(BukkitScheduler scheduler, File updateFolder, String... worldNames) {
        this.scheduler = scheduler;
        this.updateFolder = updateFolder;
        for (String name : worldNames) worlds.add(new World(name));
    }

    public String getName() { return "Paper"; }
    public String getVersion() { return "git-Paper-standin (MC: 1.21.4)"; }
    public String getBukkitVersion() { return "1.21.4-R0.1-SNAPSHOT"; }
    public Collection<? extends Player> getOnlinePlayers() { return List.copyOf(players.values()); }
    public Map<String, Player> players() { return players; }
    public BukkitScheduler getScheduler() { return scheduler; }
    public PluginManager getPluginManager() { return pluginManager; }
    public List<World> getWorlds() { return worlds; }
    public File getUpdateFolderFile() { return updateFolder; }
    public long[] getTickTimes() { return tickTimes.clone(); }
    public int getCurrentTick() { return currentTick; }

    public World getWorld(String name) {
        for (World w : worlds) if (w.getName().equals(name)) return w;
        return null;
    }

    /** Records the duration of the tick that just ended and moves on to the next one. */
    public void recordTick(long nanos) {
        tickTimes[currentTick % tickTimes.length] = nanos;
        currentTick++;
    }
}
