/* Stand-in for the Bukkit 1.12 API: only what the plugins of this project call. */
package org.bukkit.inventory;

import org.bukkit.event.inventory.InventoryType;

/** A player's 36 slots, one of them held in the main hand. */
public class PlayerInventory extends Inventory {
    private int heldItemSlot;

    public PlayerInventory() {
        super(InventoryType.PLAYER, 36);
    }

    public ItemStack getItemInMainHand() {
        return getItem(heldItemSlot);
    }

    /** The 1.8 name of the main hand. */
    public ItemStack getItemInHand() {
        return getItemInMainHand();
    }

    public void setItemInMainHand(ItemStack item) {
        setItem(heldItemSlot, item);
    }

    /**
     * Any slot is accepted; Bukkit throws outside 0 to 8.
     */
    public void setHeldItemSlot(int slot) {
        heldItemSlot = slot;
    }
}
