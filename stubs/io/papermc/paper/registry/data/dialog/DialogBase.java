// Stand-in for Paper's DialogBase, not Paper: builder(title) gives the base itself, which its setters copy and build() finishes.
package io.papermc.paper.registry.data.dialog;

import io.papermc.paper.registry.data.dialog.body.DialogBody;

import java.util.List;

import net.kyori.adventure.text.Component;

/**
 * There is no external title, pause, after-action or inputs here, all of which Paper's base has.
 */
public record DialogBase(Component title, boolean canCloseWithEscape, List<DialogBody> body) {

    public static DialogBase builder(Component title) {
        return new DialogBase(title, true, List.of());
    }

    public DialogBase canCloseWithEscape(boolean canCloseWithEscape) {
        return new DialogBase(title, canCloseWithEscape, body);
    }

    public DialogBase body(List<DialogBody> body) {
        return new DialogBase(title, canCloseWithEscape, body);
    }

    public DialogBase build() {
        return this;
    }
}
