// Stand-in for Paper's PlayerCustomClickEvent, not Paper: a click on a key action.
package io.papermc.paper.event.player;

import io.papermc.paper.connection.PlayerCommonConnection;

import net.kyori.adventure.key.Key;

public record PlayerCustomClickEvent(Key getIdentifier, PlayerCommonConnection getCommonConnection) {
}
