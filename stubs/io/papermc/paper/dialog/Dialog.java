// Stand-in for Paper's Dialog, not Paper: a dialog is its own builder here.
package io.papermc.paper.dialog;

import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.type.DialogType;

import java.util.List;
import java.util.function.Consumer;

import net.kyori.adventure.dialog.DialogLike;

import org.bukkit.Server;

public final class Dialog implements DialogLike {

    private DialogBase base;
    private DialogType type;

    public static Dialog create(Consumer<Dialog> builder) {
        Dialog dialog = new Dialog();
        builder.accept(dialog);
        return dialog;
    }

    /**
     * Returns this same dialog, which base() and type() then fill; Paper's empty() gives a
     * separate registry builder.
     */
    public Dialog empty() {
        return this;
    }

    public Dialog base(DialogBase base) {
        this.base = base;
        return this;
    }

    public Dialog type(DialogType type) {
        this.type = type;
        return this;
    }

    public DialogBase base() {
        return base;
    }

    public List<ActionButton> buttons() {
        return type.buttons();
    }

    /** The title, the body and the numbered buttons, as the console shows them. */
    @Override
    public String toString() {
        // Gives, for example, "dialog: Server rules" and then "  [1] Close", the lines the tests
        // match.
        StringBuilder text = new StringBuilder("dialog: ").append(Server.plain(base.title()));
        for (DialogBody body : base.body()) text.append("\n  ").append(Server.plain(body.contents()).replace("\n", "\n  "));
        for (int i = 0; i < buttons().size(); i++) {
            ActionButton button = buttons().get(i);
            text.append("\n  [").append(i + 1).append("] ").append(Server.plain(button.label()));
            if (button.tooltip() != null) text.append(" - ").append(Server.plain(button.tooltip()));
        }
        return text.toString();
    }
}
