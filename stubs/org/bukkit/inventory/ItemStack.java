// Stand-in for Paper's ItemStack, not Paper.
package org.bukkit.inventory;

import java.util.Locale;

import org.bukkit.Material;

/**
 * Immutable, unlike Bukkit's ItemStack, which has setAmount.
 */
public record ItemStack(Material getType, int getAmount) {

    @Override
    public String toString() {
        return getAmount + " " + getType.name().toLowerCase(Locale.ROOT);
    }
}
