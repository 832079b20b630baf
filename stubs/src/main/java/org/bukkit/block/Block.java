/* Stand-in for the Bukkit 1.12 API: only what the plugins of this project call. */
package org.bukkit.block;

import org.bukkit.Material;

public interface Block {
    Material getType();
}
