/* Stand-in for the Bukkit 1.12 API: only what the plugins of this project call. */
package org.bukkit.plugin.java;

import java.io.File;
import java.net.URLClassLoader;

import org.bukkit.Server;

public final class JavaPluginLoader {
    private JavaPluginLoader() {
    }

    /** Makes the main class of a plugin whose jar the loader reads. */
    public static JavaPlugin load(Server server, URLClassLoader loader, String main, File dataFolder)
            throws ReflectiveOperationException {
        JavaPlugin plugin = (JavaPlugin) loader.loadClass(main).newInstance();
        plugin.server = server;
        plugin.loader = loader;
        plugin.dataFolder = dataFolder;
        return plugin;
    }
}
