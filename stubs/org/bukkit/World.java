// Stand-in for Paper's World, not Paper: a loaded world, known by its name.
package org.bukkit;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.inventory.ItemStack;

public final class World {

    private static final Map<String, World> LOADED = new ConcurrentHashMap<>();

    private final String name;
    private final Server server;

    World(String name, Server server) {
        this.name = name;
        this.server = server;
        LOADED.put(name, this);
    }

    /** The loaded world of that name, or null. */
    public static World named(String name) {
        return name == null ? null : LOADED.get(name);
    }

    public String getName() {
        return name;
    }

    /**
     * Only prints the drop, unlike Paper, where this spawns an item entity near the location and
     * returns it.
     */
    public void dropItemNaturally(Location location, ItemStack stack) {
        server.print(name, "dropped " + stack + " at " + location);
    }
}
