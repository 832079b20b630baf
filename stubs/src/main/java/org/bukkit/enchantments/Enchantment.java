/* Stand-in for the Bukkit 1.12 API: only what the plugins of this project call. */
package org.bukkit.enchantments;

import java.util.HashMap;
import java.util.Map;

/** An enchantment is known by its number: every instance with the same id is the same enchantment. */
public abstract class Enchantment {
    private static final Map<Integer, Enchantment> byId = new HashMap<Integer, Enchantment>();
    private final int id;

    public Enchantment(int id) {
        this.id = id;
    }

    public abstract String getName();

    public abstract int getMaxLevel();

    public abstract int getStartLevel();

    public static Enchantment getById(int id) {
        return byId.get(id);
    }

    public static void registerEnchantment(Enchantment enchantment) {
        // Bukkit also refuses a taken name and registration after startup; this does not.
        if (byId.containsKey(enchantment.id)) {
            throw new IllegalArgumentException("Cannot set already-set enchantment");
        }
        byId.put(enchantment.id, enchantment);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Enchantment && ((Enchantment) other).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }
}
