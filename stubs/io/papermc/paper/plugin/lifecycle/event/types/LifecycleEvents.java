// Stand-in for Paper's lifecycle events (not Paper): only COMMANDS, with the manager and event that carry it.
package io.papermc.paper.plugin.lifecycle.event.types;

import io.papermc.paper.command.brigadier.Commands;

import java.util.function.Consumer;

public final class LifecycleEvents {

    public static final LifecycleEvents COMMANDS = new LifecycleEvents();

    /** What JavaPlugin.getLifecycleManager() gives. */
    public interface Manager {
        void registerEventHandler(LifecycleEvents type, Consumer<Event> handler);
    }

    public interface Event {
        Commands registrar();
    }
}
