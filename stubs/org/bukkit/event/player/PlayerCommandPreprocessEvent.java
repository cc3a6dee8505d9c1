// Stand-in for Paper's org.bukkit.event.player.PlayerCommandPreprocessEvent (not Paper): fired before a player's command runs.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public record PlayerCommandPreprocessEvent(Player getPlayer, String getMessage) {
}
