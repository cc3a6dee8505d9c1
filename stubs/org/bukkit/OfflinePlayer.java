// Stand-in for Paper's OfflinePlayer, not Paper.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {

    UUID getUniqueId();

    String getName();
}
