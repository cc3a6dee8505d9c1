// Stand-in for Paper's ActionButton, not Paper: builder(label) gives the button itself, which action() and build() finish.
package io.papermc.paper.registry.data.dialog;

import io.papermc.paper.registry.data.dialog.action.DialogAction;

import net.kyori.adventure.text.Component;

public record ActionButton(Component label, Component tooltip, int width, DialogAction action) {

    public static ActionButton create(Component label, Component tooltip, int width, DialogAction action) {
        return new ActionButton(label, tooltip, width, action);
    }

    public static ActionButton builder(Component label) {
        return new ActionButton(label, null, 150, null);
    }

    public ActionButton action(DialogAction action) {
        return new ActionButton(label, tooltip, width, action);
    }

    public ActionButton build() {
        return this;
    }
}
