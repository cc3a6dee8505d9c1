// Stand-in for Paper's DialogType, not Paper: the buttons in the order the dialog shows them.
package io.papermc.paper.registry.data.dialog.type;

import io.papermc.paper.registry.data.dialog.ActionButton;

import java.util.ArrayList;
import java.util.List;

public record DialogType(List<ActionButton> buttons) {

    public static DialogType notice(ActionButton button) {
        return new DialogType(List.of(button));
    }

    public static DialogType confirmation(ActionButton yes, ActionButton no) {
        return new DialogType(List.of(yes, no));
    }

    /** A null exit action gives no exit button; the columns only lay the buttons out. */
    public static DialogType multiAction(List<ActionButton> buttons, ActionButton exit, int columns) {
        List<ActionButton> all = new ArrayList<>(buttons);
        if (exit != null) all.add(exit);
        return new DialogType(all);
    }
}
