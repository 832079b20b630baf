/* Stand-in for the Bukkit 1.12 API: only what the plugins of this project call. */
package org.bukkit.inventory;

import java.util.Arrays;
import java.util.HashMap;

import org.bukkit.Material;
import org.bukkit.event.inventory.InventoryType;

/** Slots of item stacks; an empty slot holds null. Items put in are copies, items read are the slots' own. */
public class Inventory {
    private final InventoryType type;
    private final ItemStack[] items;

    public Inventory(InventoryType type, int size) {
        this.type = type;
        items = new ItemStack[size];
    }

    public InventoryType getType() {
        return type;
    }

    public ItemStack getItem(int index) {
        return items[index];
    }

    public void setItem(int index, ItemStack item) {
        items[index] = item == null || item.getType() == Material.AIR ? null : new ItemStack(item);
    }

    public ItemStack[] getContents() {
        return items.clone();
    }

    public void clear() {
        Arrays.fill(items, null);
    }

    public int firstEmpty() {
        for (int i = 0; i < items.length; i++) {
            if (items[i] == null) {
                return i;
            }
        }
        return -1;
    }

    /** Fills similar stacks first, then empty slots; returns what did not fit, by argument index. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... add) {
        HashMap<Integer, ItemStack> left = new HashMap<Integer, ItemStack>();
        for (int n = 0; n < add.length; n++) {
            ItemStack item = new ItemStack(add[n]);
            for (int pass = 0; pass < 2; pass++) {
                for (int i = 0; i < items.length && item.getAmount() > 0; i++) {
                    if (pass == 0 ? !item.isSimilar(items[i]) : items[i] != null) {
                        continue;
                    }
                    if (items[i] == null) {
                        items[i] = new ItemStack(item);
                        items[i].setAmount(0);
                    }
                    int move = Math.min(item.getAmount(), item.getMaxStackSize() - items[i].getAmount());
                    items[i].setAmount(items[i].getAmount() + move);
                    item.setAmount(item.getAmount() - move);
                }
            }
            if (item.getAmount() > 0) {
                left.put(n, item);
            }
        }
        return left;
    }

    /** Empties every slot holding a stack equal to this one, amount included. */
    public void remove(ItemStack item) {
        for (int i = 0; i < items.length; i++) {
            if (item.equals(items[i])) {
                items[i] = null;
            }
        }
    }
}
