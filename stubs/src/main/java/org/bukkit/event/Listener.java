/* Stand-in for the Bukkit 1.12 API: only what the plugins of this project call. */
package org.bukkit.event;

public interface Listener {
}
