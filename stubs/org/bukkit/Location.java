// Stand-in for Paper's Location, not Paper: a point in a world.
package org.bukkit;

public record Location(World getWorld, double getX, double getY, double getZ, float getYaw, float getPitch) {

    @Override
    public String toString() {
        return (getWorld == null ? "?" : getWorld.getName()) + " " + getX + " " + getY + " " + getZ;
    }
}
