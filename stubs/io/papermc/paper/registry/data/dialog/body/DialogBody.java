// Stand-in for Paper's DialogBody, not Paper: a plain message.
package io.papermc.paper.registry.data.dialog.body;

import net.kyori.adventure.text.Component;

public record DialogBody(Component contents, int width) {

    public static DialogBody plainMessage(Component contents, int width) {
        return new DialogBody(contents, width);
    }
}
