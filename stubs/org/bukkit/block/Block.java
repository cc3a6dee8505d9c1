// Stand-in for Paper's Block, not Paper: only its material.
package org.bukkit.block;

import org.bukkit.Material;

/**
 * Only the material, unlike Paper's Block, which also has a world and coordinates.
 */
public record Block(Material getType) {
}
