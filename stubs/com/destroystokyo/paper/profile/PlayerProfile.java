// Stand-in for Paper's com.destroystokyo.paper.profile.PlayerProfile (not Paper).
package com.destroystokyo.paper.profile;

import java.util.UUID;

public record PlayerProfile(UUID getId, String getName) {
}
