// Stand-in for Paper's com.destroystokyo.paper.event.player.PlayerConnectionCloseEvent (not Paper).
package com.destroystokyo.paper.event.player;

import java.util.UUID;

public record PlayerConnectionCloseEvent(UUID getPlayerUniqueId) {
}
