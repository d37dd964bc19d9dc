/*
 * Stand-in for Paper's org.bukkit.plugin.PluginManager: looks plugins up by name, registers
 * @EventHandler methods and calls them for each event.
 */
package org.bukkit.plugin;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

public class PluginManager {
    private record Handler(Plugin plugin, Listener listener, Method method) {}

    private final Map<String, Plugin> plugins = new ConcurrentHashMap<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    public void addPlugin(Plugin plugin) { plugins.put(plugin.getDescription().getName(), plugin); }
    public Plugin getPlugin(String name) { return plugins.get(name); }

    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are found here; Bukkit also registers non-public handlers declared
        // in the listener class.
        for (Method m : listener.getClass().getMethods()) {
            if (m.isAnnotationPresent(EventHandler.class) && m.getParameterCount() == 1
                    && Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                handlers.add(new Handler(plugin, listener, m));
            }
        }
    }

    public void callEvent(Event event) {
        // Handlers run in registration order, without Bukkit's EventPriority ordering or
        // ignoreCancelled check.
        for (Handler h : handlers) {
            if (!h.plugin.isEnabled() || !h.method.getParameterTypes()[0].isInstance(event)) continue;
            try {
                h.method.invoke(h.listener, event);
            } catch (ReflectiveOperationException e) {
                h.plugin.getLogger().log(Level.SEVERE, "Could not pass event " + event.getClass().getSimpleName(), e);
            }
        }
    }
}
