// Stand-in for Paper's PlayerCommandPreprocessEvent, not Paper: fired before a player's command runs.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/**
 * Neither cancellable nor able to change the message, unlike Bukkit's.
 */
public record PlayerCommandPreprocessEvent(Player getPlayer, String getMessage) {
}
