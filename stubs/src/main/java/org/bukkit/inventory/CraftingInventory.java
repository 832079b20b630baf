/* Stand-in for the Bukkit 1.12 API: only what the plugins of this project call. */
package org.bukkit.inventory;

import org.bukkit.event.inventory.InventoryType;

/** A workbench's 3x3 grid and its result. */
public class CraftingInventory extends Inventory {
    private ItemStack result;

    public CraftingInventory() {
        super(InventoryType.WORKBENCH, 9);
    }

    public ItemStack[] getMatrix() {
        return getContents();
    }

    public ItemStack getResult() {
        return result;
    }

    public void setResult(ItemStack result) {
        this.result = result;
    }
}
