// Stand-in for Paper's PlayerCommonConnection, not Paper: a player's connection in any phase.
package io.papermc.paper.connection;

public interface PlayerCommonConnection {
}
