// Stand-in for Paper's PlayerProfile, not Paper.
package com.destroystokyo.paper.profile;

import java.util.UUID;

public record PlayerProfile(UUID getId, String getName) {
}
