// Stand-in for Paper's AsyncPlayerConnectionConfigureEvent, not Paper: fired on the connection's own thread before the join.
package io.papermc.paper.event.connection.configuration;

import io.papermc.paper.connection.PlayerConfigurationConnection;

public record AsyncPlayerConnectionConfigureEvent(PlayerConfigurationConnection getConnection) {
}
