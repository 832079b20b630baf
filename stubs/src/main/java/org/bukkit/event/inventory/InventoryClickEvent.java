/* Stand-in for the Bukkit 1.12 API: only what the plugins of this project call. */
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/** A click on a slot of the view's top inventory; nothing in the stand-in cancels it. */
public class InventoryClickEvent extends InventoryEvent implements Cancellable {
    private final InventoryType.SlotType slotType;
    private final int slot;
    private final ClickType click;

    public InventoryClickEvent(InventoryView view, InventoryType.SlotType slotType, int slot, ClickType click) {
        super(view);
        this.slotType = slotType;
        this.slot = slot;
        this.click = click;
    }

    public boolean isCancelled() {
        return false;
    }

    public ClickType getClick() {
        return click;
    }

    public Inventory getClickedInventory() {
        // Always the top inventory, whereas Bukkit's gives the one holding the clicked slot.
        return getView().getTopInventory();
    }

    public InventoryType.SlotType getSlotType() {
        return slotType;
    }

    public ItemStack getCurrentItem() {
        return getClickedInventory().getItem(slot);
    }

    public HumanEntity getWhoClicked() {
        return getView().getPlayer();
    }
}
