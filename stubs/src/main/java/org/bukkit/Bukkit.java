/* Stand-in for Paper's org.bukkit.Bukkit: static access to the one running Server. */
package org.bukkit;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;

import java.io.File;
import java.util.Collection;
import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
    private static Server server;

    private Bukkit() {}

    public static void setServer(Server s) { server = s; }
    public static Server getServer() { return server; }
    public static String getName() { return server.getName(); }
    public static String getVersion() { return server.getVersion(); }
    public static String getBukkitVersion() { return server.getBukkitVersion(); }
    /**
     * Always true in this stub, unlike Paper, which returns the server's configured online-mode
     * setting.
     */
    public static boolean getOnlineMode() { return true; }
    public static Collection<? extends Player> getOnlinePlayers() { return server.getOnlinePlayers(); }
    public static BukkitScheduler getScheduler() { return server.getScheduler(); }
    public static PluginManager getPluginManager() { return server.getPluginManager(); }
    public static List<World> getWorlds() { return server.getWorlds(); }
    public static World getWorld(String name) { return server.getWorld(name); }
    public static File getUpdateFolderFile() { return server.getUpdateFolderFile(); }
    public static long[] getTickTimes() { return server.getTickTimes(); }
    public static int getCurrentTick() { return server.getCurrentTick(); }

    /** Folia only; the stand-in server is not Folia. */
    public static GlobalRegionScheduler getGlobalRegionScheduler() { throw new UnsupportedOperationException("not Folia"); }
    /**
     * This method and the two scheduler getters beside it always throw here, while Paper's API
     * also supplies these schedulers.
     */
    public static AsyncScheduler getAsyncScheduler() { throw new UnsupportedOperationException("not Folia"); }
    public static RegionScheduler getRegionScheduler() { throw new UnsupportedOperationException("not Folia"); }
}
