// Stand-in for Paper's org.bukkit.event.player.PlayerJoinEvent (not Paper).
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public record PlayerJoinEvent(Player getPlayer) {
}
