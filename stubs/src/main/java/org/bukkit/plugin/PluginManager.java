/* Stand-in for the Bukkit 1.12 API: only what the plugins of this project call. */
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

/** Plugins by name, which of them are enabled, and the event handlers they registered. */
public class PluginManager {
    private final Map<String, Plugin> plugins = new LinkedHashMap<String, Plugin>();
    private final Set<Plugin> enabled = new HashSet<Plugin>();
    private final List<Object[]> handlers = new ArrayList<Object[]>(); // plugin, listener, method

    public void addPlugin(String name, Plugin plugin) {
        plugins.put(name, plugin);
    }

    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    public Plugin[] getPlugins() {
        return plugins.values().toArray(new Plugin[0]);
    }

    public boolean isPluginEnabled(Plugin plugin) {
        return enabled.contains(plugin);
    }

    public void enablePlugin(Plugin plugin) {
        if (enabled.add(plugin)) {
            plugin.onEnable();
        }
    }

    /** Calls onDisable, then drops the plugin's event handlers and scheduled tasks. */
    public void disablePlugin(Plugin plugin) {
        if (enabled.remove(plugin)) {
            plugin.onDisable();
            for (Iterator<Object[]> it = handlers.iterator(); it.hasNext();) {
                if (it.next()[0] == plugin) {
                    it.remove();
                }
            }
            Bukkit.getScheduler().cancelTasks(plugin);
        }
    }

    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterTypes().length == 1) {
                // Handlers run in the order they were registered: the EventHandler priority and
                // ignoreCancelled that Bukkit honours are not read here.
                handlers.add(new Object[] {plugin, listener, method});
            }
        }
    }

    /** Hands the event to each handler whose parameter type it is. */
    public void callEvent(Event event) {
        for (Object[] handler : new ArrayList<Object[]>(handlers)) {
            Method method = (Method) handler[2];
            if (method.getParameterTypes()[0].isInstance(event)) {
                // A handler that throws stops the whole call here, whereas Bukkit logs the error
                // and goes on with the other handlers.
                try {
                    method.invoke(handler[1], event);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                } catch (InvocationTargetException e) {
                    throw new IllegalStateException("Could not pass event " + event.getClass().getSimpleName(), e.getCause());
                }
            }
        }
    }
}
