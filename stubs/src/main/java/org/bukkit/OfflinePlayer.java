/* Stand-in for the Bukkit 1.12 API: only what the plugins of this project call. */
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    UUID getUniqueId();
}
