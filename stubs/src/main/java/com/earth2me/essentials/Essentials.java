/* Stand-in for the Essentials plug-in: one User per player. */
package com.earth2me.essentials;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class Essentials extends JavaPlugin {
    private final Map<UUID, User> users = new ConcurrentHashMap<>();

    public User getUser(Player player) { return users.computeIfAbsent(player.getUniqueId(), id -> new User()); }
}
