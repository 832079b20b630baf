/* Stand-in for the Bukkit 1.12 API: only what the plugins of this project call. */
package org.bukkit;

/** The materials the plugins name, and a few plain ones for a user's input, with their stack sizes. */
public enum Material {
    AIR(0), STONE(64), WORKBENCH(64), STRING(64), DIAMOND(64), EYE_OF_ENDER(64), ENDER_PEARL(16), DIAMOND_SWORD(1);

    private final int maxStack;

    Material(int maxStack) {
        this.maxStack = maxStack;
    }

    public int getMaxStackSize() {
        return maxStack;
    }

    public static Material getMaterial(String name) {
        for (Material material : values()) {
            if (material.name().equals(name)) {
                return material;
            }
        }
        return null;
    }
}
