// Stand-in for Paper's Material, not Paper: the few materials the default config and the console use.
package org.bukkit;

import java.util.Locale;

public enum Material {
    AIR(false), WATER(false), STONE, DIRT, GRASS_BLOCK, OAK_LOG, BIRCH_LOG, SPRUCE_LOG, WHEAT_SEEDS, BREAD,
    TORCH, STONE_HOE, STONE_PICKAXE, IRON_INGOT;

    private final boolean item;

    Material() {
        this(true);
    }

    Material(boolean item) {
        this.item = item;
    }

    /** By name, any case, with or without "minecraft:"; null when there is none. */
    public static Material matchMaterial(String name) {
        try {
            // Unlike Bukkit, spaces and other symbols are not normalized, so "oak log" gives null.
            return valueOf(name.toUpperCase(Locale.ROOT).replaceFirst("^MINECRAFT:", ""));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public boolean isItem() {
        return item;
    }
}
