/* Stand-in for the Bukkit 1.12 API: only what the plugins of this project call. */
package org.bukkit.event.inventory;

public enum InventoryType {
    PLAYER, ANVIL, WORKBENCH;

    public enum SlotType {
        RESULT
    }
}
