// Stand-in for Paper's lifecycle events (not Paper): only COMMANDS, with the manager and event that carry it.
package io.papermc.paper.plugin.lifecycle.event.types;

import java.util.function.Consumer;

import org.bukkit.Server;

public final class LifecycleEvents {

    public static final LifecycleEvents COMMANDS = new LifecycleEvents();

    /** What JavaPlugin.getLifecycleManager() gives. */
    public interface Manager {
        void registerEventHandler(LifecycleEvents type, Consumer<Event> handler);
    }

    /** The stand-in server is its own command registrar. */
    public interface Event {
        /**
         * Gives the server itself, whereas Paper's registrar() gives a Commands registrar.
         */
        Server registrar();
    }
}
