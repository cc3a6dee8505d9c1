// Stand-in for Paper's PlayerInventory, not Paper: 36 slots of stacks of up to 64.
package org.bukkit.inventory;

import java.util.HashMap;
import java.util.function.Consumer;

public final class PlayerInventory {

    private final ItemStack[] slots = new ItemStack[36];
    private final Consumer<String> shown;

    public PlayerInventory(Consumer<String> shown) {
        this.shown = shown;
    }

    /** Fills stacks of the same material, then empty slots; returns, by argument index, what did not fit. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack item = items[i];
            int left = item.getAmount();
            for (int pass = 0; pass < 2; pass++) {
                for (int slot = 0; slot < slots.length && left > 0; slot++) {
                    ItemStack stack = slots[slot];
                    boolean fits = pass == 0 ? stack != null && stack.getType() == item.getType() : stack == null;
                    if (!fits) continue;
                    int have = stack == null ? 0 : stack.getAmount();
                    // Every material stacks to 64 here, unlike Paper, which uses each material's
                    // own maximum, such as 16 for eggs or 1 for swords.
                    int put = Math.min(64 - have, left);
                    slots[slot] = new ItemStack(item.getType(), have + put);
                    left -= put;
                }
            }
            if (left < item.getAmount()) shown.accept("received " + new ItemStack(item.getType(), item.getAmount() - left));
            if (left > 0) leftover.put(i, new ItemStack(item.getType(), left));
        }
        return leftover;
    }
}
