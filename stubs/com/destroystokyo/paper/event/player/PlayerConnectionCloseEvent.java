// Stand-in for Paper's PlayerConnectionCloseEvent, not Paper.
package com.destroystokyo.paper.event.player;

import java.util.UUID;

/**
 * Holds only the UUID; Paper's event also gives the name and IP address.
 */
public record PlayerConnectionCloseEvent(UUID getPlayerUniqueId) {
}
