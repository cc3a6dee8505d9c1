// Stand-in for Paper's PlayerJoinEvent, not Paper.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/**
 * Has no join message, unlike Paper's.
 */
public record PlayerJoinEvent(Player getPlayer) {
}
