// Stand-in for Paper's DialogAction, not Paper: a custom click that sends a key, or one that runs a callback.
package io.papermc.paper.registry.data.dialog.action;

import java.util.function.BiConsumer;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.key.Key;
import net.kyori.adventure.nbt.api.BinaryTagHolder;
import net.kyori.adventure.text.event.ClickCallback;

public final class DialogAction {

    private final Key key;
    private final BiConsumer<Object, Audience> callback;
    private int usesLeft;

    private DialogAction(Key key, BiConsumer<Object, Audience> callback, int uses) {
        this.key = key;
        this.callback = callback;
        this.usesLeft = uses;
    }

    public static DialogAction customClick(Key key, BinaryTagHolder payload) {
        // The payload is dropped, whereas Paper sends it with the click.
        return new DialogAction(key, null, 0);
    }

    /** The callback is given no response here, and the clicking audience. */
    public static DialogAction customClick(BiConsumer<Object, Audience> callback, ClickCallback.Options options) {
        // Only the use count is kept; the lifetime in the options is ignored.
        return new DialogAction(null, callback, options.uses());
    }

    /** The key that a click sends, or null for a callback. */
    public Key key() {
        return key;
    }

    /** Runs the callback while its uses allow; a negative count is unlimited. */
    public synchronized void run(Audience audience) {
        if (usesLeft == 0) return;
        usesLeft--;
        callback.accept(null, audience);
    }
}
