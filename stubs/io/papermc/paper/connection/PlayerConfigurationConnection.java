// Stand-in for Paper's PlayerConfigurationConnection, not Paper: a connection before the join.
package io.papermc.paper.connection;

import com.destroystokyo.paper.profile.PlayerProfile;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;

import org.bukkit.Server;
import org.bukkit.entity.Player;

public final class PlayerConfigurationConnection implements PlayerCommonConnection {

    private final Player player;

    /**
     * Wraps a ready Player, whereas on Paper no Player exists yet during configuration.
     */
    public PlayerConfigurationConnection(Player player) {
        this.player = player;
    }

    public PlayerProfile getProfile() {
        return new PlayerProfile(player.getUniqueId(), player.getName());
    }

    /** Shows and closes dialogs for the connecting player. */
    public Audience getAudience() {
        return player;
    }

    /** The player never joins. */
    public void disconnect(Component reason) {
        player.leave("disconnected: " + Server.plain(reason));
    }
}
