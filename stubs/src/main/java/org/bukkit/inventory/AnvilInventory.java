/* Stand-in for the Bukkit 1.12 API: only what the plugins of this project call. */
package org.bukkit.inventory;

import org.bukkit.event.inventory.InventoryType;

/** Two input slots and the result slot, 2. */
public class AnvilInventory extends Inventory {
    public AnvilInventory() {
        super(InventoryType.ANVIL, 3);
    }
}
