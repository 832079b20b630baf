/* Stand-in for the Bukkit 1.12 API: only what the plugins of this project call. */
package org.bukkit;

public enum Sound {
    BLOCK_ANVIL_PLACE, BLOCK_METAL_BREAK
}
