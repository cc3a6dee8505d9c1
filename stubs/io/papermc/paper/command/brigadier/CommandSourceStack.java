// Stand-in for Paper's CommandSourceStack, not Paper: who runs the command.
package io.papermc.paper.command.brigadier;

import org.bukkit.command.CommandSender;

/**
 * Only the sender here; Paper's stack also gives a location and an executor.
 */
public interface CommandSourceStack {

    CommandSender getSender();
}
