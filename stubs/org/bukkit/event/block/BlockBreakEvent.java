// Stand-in for Paper's BlockBreakEvent, not Paper.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;

/**
 * Not cancellable, unlike Bukkit's.
 */
public record BlockBreakEvent(Block getBlock, Player getPlayer) {
}
