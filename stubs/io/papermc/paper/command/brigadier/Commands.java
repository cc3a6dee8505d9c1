// Stand-in for Paper's command registrar (not Paper): commands by label.
package io.papermc.paper.command.brigadier;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Commands {

    private final Map<String, BasicCommand> byLabel = new ConcurrentHashMap<>();

    public void register(String label, String description, BasicCommand command) {
        byLabel.put(label, command);
    }

    public BasicCommand get(String label) {
        return byLabel.get(label);
    }
}
