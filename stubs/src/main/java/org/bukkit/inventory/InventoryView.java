/* Stand-in for the Bukkit 1.12 API: only what the plugins of this project call. */
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

/** A player looking at an open inventory. */
public class InventoryView {
    private final HumanEntity player;
    private final Inventory top;

    public InventoryView(HumanEntity player, Inventory top) {
        this.player = player;
        this.top = top;
    }

    public HumanEntity getPlayer() {
        return player;
    }

    public Inventory getTopInventory() {
        return top;
    }
}
