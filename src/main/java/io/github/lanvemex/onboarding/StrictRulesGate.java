package io.github.lanvemex.onboarding;

import com.destroystokyo.paper.event.player.PlayerConnectionCloseEvent;

import io.papermc.paper.connection.PlayerConfigurationConnection;
import io.papermc.paper.event.connection.configuration.AsyncPlayerConnectionConfigureEvent;
import io.papermc.paper.event.player.PlayerCustomClickEvent;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.key.Key;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

/**
 * Holds a connecting player in the configuration phase until they accept the rules in strict mode.
 * Players who decline or time out are disconnected. Does nothing unless strict mode is enabled.
 */
final class StrictRulesGate implements Listener {

    static final Key WELCOME_CONTINUE = Key.key("wintermark_onboarding", "welcome/continue");
    static final Key RULES_ACCEPT = Key.key("wintermark_onboarding", "rules/accept");
    static final Key RULES_DECLINE = Key.key("wintermark_onboarding", "rules/decline");

    private final OnboardingPlugin plugin;
    /** UUID -> the login's pending verdict (true = accepted, false = declined/timeout). */
    private final Map<UUID, CompletableFuture<Boolean>> waiting = new ConcurrentHashMap<>();
    private final Map<UUID, String> names = new ConcurrentHashMap<>();

    StrictRulesGate(OnboardingPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onConfigure(AsyncPlayerConnectionConfigureEvent event) {
        if (!plugin.strictMode()) return;
        PlayerConfigurationConnection connection = event.getConnection();
        UUID id = connection.getProfile().getId();
        if (id == null) return;
        // A missing name becomes an empty string.
        String name = connection.getProfile().getName() != null ? connection.getProfile().getName() : "";

        // Does this player still need to accept? (checked on the main thread)
        boolean needsRules;
        try {
            // get() blocks this async thread until the main thread has run the check.
            needsRules = plugin.getServer().getScheduler()
                    .callSyncMethod(plugin, () -> plugin.needsRulesStrict(id)).get();
        } catch (Exception e) {
            plugin.getLogger().warning("Strict mode check failed for " + name + ": " + e.getMessage());
            return; // fail open: the player is let through if the check fails
        }
        if (!needsRules) return;

        CompletableFuture<Boolean> response = new CompletableFuture<>();
        // Declining and timing out both end in a disconnect. The close handler also releases this
        // if the connection drops mid-flow.
        response.completeOnTimeout(false,
                Math.max(10, plugin.getConfig().getInt("rules.strict-timeout-seconds", 120)), TimeUnit.SECONDS);
        // Registered before the dialog is shown so that a click arriving straight away already
        // finds its pending verdict.
        waiting.put(id, response);
        names.put(id, name);

        Audience audience = connection.getAudience();
        audience.showDialog(plugin.getConfig().getBoolean("welcome.enabled", true)
                ? plugin.strictWelcomeDialog(name)
                : plugin.strictRulesDialog(name));

        boolean accepted = response.join(); // blocks only this async config thread
        // Only this login's entries are removed: the close handler may already have removed them,
        // and a quick reconnect may already have registered its own.
        if (waiting.remove(id, response)) names.remove(id);

        if (accepted) {
            try {
                plugin.getServer().getScheduler().callSyncMethod(plugin, () -> {
                    plugin.acceptRulesStrict(id, name);
                    return null;
                }).get();
            } catch (Exception e) {
                plugin.getLogger().warning("Could not save rules acceptance for " + name + ": " + e.getMessage());
            }
        } else {
            plugin.getLogger().info(name + " declined the rules (or timed out) in strict mode and was disconnected.");
            audience.closeDialog(); // don't let the dialog linger after the disconnect
            connection.disconnect(plugin.textFor("rules.decline-kick-message", name));
        }
    }

    @EventHandler
    public void onClick(PlayerCustomClickEvent event) {
        // Only clicks made during the configuration phase are handled here.
        if (!(event.getCommonConnection() instanceof PlayerConfigurationConnection connection)) return;
        UUID id = connection.getProfile().getId();
        if (id == null) return;
        CompletableFuture<Boolean> response = waiting.get(id);
        // Clicks from players not waiting on a verdict, such as those already decided or not
        // gated, are ignored.
        if (response == null) return;

        Key key = event.getIdentifier();
        if (key.equals(WELCOME_CONTINUE)) {
            // Swap the welcome for the rules.
            connection.getAudience().showDialog(plugin.strictRulesDialog(names.getOrDefault(id, "")));
        } else if (key.equals(RULES_ACCEPT)) {
            // Only the first completion counts: a click after the timeout or a close has already
            // fired changes nothing, and the reverse also holds.
            response.complete(true);
        } else if (key.equals(RULES_DECLINE)) {
            response.complete(false);
        }
        // other identifiers are ignored
    }

    /** If strict-mode players drop mid-flow, release their wait so we don't leak a pending future. */
    @EventHandler
    public void onClose(PlayerConnectionCloseEvent event) {
        CompletableFuture<Boolean> response = waiting.remove(event.getPlayerUniqueId());
        names.remove(event.getPlayerUniqueId());
        // Releases the configure handler blocked in join(), which then takes the decline branch.
        if (response != null) response.complete(false);
    }
}
