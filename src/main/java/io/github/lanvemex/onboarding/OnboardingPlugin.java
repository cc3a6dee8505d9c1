/*
 * Guides each joining player through a welcome notice, a rules confirmation, a one-time starter
 * choice and then the checklist, all built as Paper dialogs from MiniMessage text in config.yml.
 * Progress is kept in PlayerStore, and ChecklistManager handles the checklist. Button clicks come
 * back through single-use callbacks that are moved onto the main thread before they touch the
 * player. In strict mode StrictRulesGate calls the package-visible strict methods, and a
 * first-time acceptance is kept in an in-memory set that the next onJoin consumes. The /onboarding
 * admin command reloads config, resets a player's stored state, and sets or clears per-option
 * teleport locations in config.
 */
package io.github.lanvemex.onboarding;

import io.papermc.paper.command.brigadier.BasicCommand;
import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.action.DialogAction;
import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.type.DialogType;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.JoinConfiguration;
import net.kyori.adventure.text.event.ClickCallback;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

public final class OnboardingPlugin extends JavaPlugin implements Listener {

    /**
     * Holders of this node can run /onboarding; it is returned by the admin command's
     * permission().
     */
    private static final String ADMIN_PERMISSION = "wintermark.onboarding.admin";
    /**
     * Checked by needsRules and needsStarter, so holders skip both the rules and the starter
     * dialogs.
     */
    private static final String BYPASS_PERMISSION = "wintermark.onboarding.bypass";
    /**
     * Width passed to every dialog's plain-message body, including the strict-mode dialogs built
     * for StrictRulesGate.
     */
    static final int BODY_WIDTH = 300;

    private final MiniMessage mini = MiniMessage.miniMessage();

    /**
     * Assigned only in onEnable, so it stays null if enabling stops before that point.
     */
    private PlayerStore store;
    private ChecklistManager checklist;

    /** Strict mode: players who accepted the rules for the first time through the strict gate.
     *  Consumed on their next join. In-memory only. */
    private final Set<UUID> strictFirstAccept = ConcurrentHashMap.newKeySet();

    @Override
    public void onEnable() {
        // Writes the bundled config.yml only when no file exists yet; addMissingConfigKeys then
        // merges keys that are missing from an existing file.
        saveDefaultConfig();
        addMissingConfigKeys();
        // The store must exist before ChecklistManager, which receives it in its constructor.
        store = new PlayerStore(getDataFolder(), getLogger());
        checklist = new ChecklistManager(this, store);
        checklist.load();

        getServer().getPluginManager().registerEvents(this, this);
        getServer().getPluginManager().registerEvents(checklist, this);
        getServer().getPluginManager().registerEvents(new StrictRulesGate(this), this);

        // Flush buffered changes (e.g. task progress) once a minute
        getServer().getScheduler().runTaskTimer(this, store::saveIfDirty, 20L * 60, 20L * 60);

        registerCommands();
        getLogger().info("WintermarkOnboarding enabled (rules version " + rulesVersion()
                + ", " + starterIds().size() + " starter options, " + checklist.taskCount()
                + " checklist tasks" + (strictMode() ? ", strict mode" : "") + ").");
    }

    @Override
    public void onDisable() {
        // Writes progress still buffered by addTaskProgress. The null check covers an onEnable
        // that stopped before the store was created.
        if (store != null) store.saveIfDirty();
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // Short delay after join before showing any dialog
        getServer().getScheduler().runTaskLater(this, () -> {
            // The player may have left during the one-second (20-tick) delay.
            if (!player.isOnline()) return;
            // Strict mode: the rules were accepted before this join.
            boolean strictJustAccepted = strictFirstAccept.remove(player.getUniqueId());
            if (strictJustAccepted) {
                player.sendMessage(text("rules.accepted-message", player));
            }
            // Order matters: outstanding rules come first, then the starter choice. The checklist
            // starts here only after a strict first acceptance with no starter left to choose,
            // because in the other cases acceptRules or chooseStart start it.
            if (needsRules(player)) {
                startOnboarding(player);
            } else if (needsStarter(player)) {
                player.showDialog(starterDialog(player));
            } else if (strictJustAccepted) {
                // first-time acceptance with no starter to choose — begin the checklist
                startChecklist(player);
            }
        }, 20L);
    }

    // --- gating ------------------------------------------------------------

    private boolean needsRules(Player player) {
        if (player.hasPermission(BYPASS_PERMISSION)) return false;
        // Never-accepted players read as 0. Raising rules.version re-prompts everyone below it:
        // with a stored 2 and a configured 3, 2 < 3 returns true.
        return store.acceptedRulesVersion(player.getUniqueId()) < rulesVersion();
    }

    private boolean needsStarter(Player player) {
        if (player.hasPermission(BYPASS_PERMISSION)) return false;
        if (!getConfig().getBoolean("starter.enabled", true)) return false;
        // A player with no recorded choice still skips the dialog when no options are configured.
        return store.chosenStart(player.getUniqueId()) == null && !starterIds().isEmpty();
    }

    private void startOnboarding(Player player) {
        // With welcome.enabled false the rules dialog opens directly.
        if (getConfig().getBoolean("welcome.enabled", true)) {
            player.showDialog(welcomeDialog(player));
        } else {
            player.showDialog(rulesDialog(player));
        }
    }

    // --- rules acceptance --------------------------------------------------

    private void acceptRules(Player player) {
        // Must be read before setAcceptedRules overwrites the stored version with the current one.
        boolean firstTime = store.acceptedRulesVersion(player.getUniqueId()) == 0;
        store.setAcceptedRules(player.getUniqueId(), player.getName(), rulesVersion());
        player.sendMessage(text("rules.accepted-message", player));
        getLogger().info(player.getName() + " accepted rules version " + rulesVersion() + ".");
        if (needsStarter(player)) {
            player.showDialog(starterDialog(player));
        } else if (firstTime) {
            // No starter dialog follows — begin the checklist now.
            // Re-acceptance after a rules-version bump skips it.
            startChecklist(player);
        }
    }

    /** Starts a player's checklist and, per config, opens it shortly after.
     *  No-op when the checklist is disabled. */
    private void startChecklist(Player player) {
        if (!checklist.enabled()) return;
        checklist.start(player);
        if (getConfig().getBoolean("checklist.open-after-start", true)) {
            // The 10-tick (half-second) delay runs before opening, and the online check covers a
            // player who leaves in that time.
            getServer().getScheduler().runTaskLater(this, () -> {
                if (player.isOnline()) checklist.open(player);
            }, 10L);
        }
    }

    private void declineRules(Player player) {
        getLogger().info(player.getName() + " declined the rules and was kicked.");
        player.kick(text("rules.decline-kick-message", player));
    }

    // --- starter choice ----------------------------------------------------

    private void chooseStart(Player player, String optionId) {
        // The stored choice is checked again because a second starter dialog, or a click queued
        // before the first one ran, could reach this point.
        if (store.chosenStart(player.getUniqueId()) != null) return; // no re-roll
        ConfigurationSection option = getConfig().getConfigurationSection("starter.options." + optionId);
        // The id can disappear from config between showing the dialog and the click, for example
        // after a reload.
        if (option == null) return;

        // Record first: even if a rollout step below throws, the choice survives and never re-shows
        store.setChosenStart(player.getUniqueId(), optionId);

        giveItems(player, option.getStringList("items"));
        runCommands(player, option.getStringList("commands"));

        // Unset after clearlocation. A location whose world is not available gives a null world
        // and is skipped.
        Location location = option.getLocation("location");
        if (location != null && location.getWorld() != null) {
            player.teleportAsync(location);
        }

        // The option's display name defaults to its id and fills the <start> tag as a parsed
        // component.
        Component name = mini.deserialize(option.getString("name", optionId));
        player.sendMessage(mini.deserialize(getConfig().getString("starter.chosen-message", ""),
                Placeholder.unparsed("player", player.getName()),
                Placeholder.component("start", name)));
        getLogger().info(player.getName() + " chose starter option '" + optionId + "'.");

        // The starter dialog is the last auto-open step — the checklist begins here.
        startChecklist(player);
    }

    /** Dispatches each command as console, with {@code <player>} replaced by the player's name. */
    void runCommands(Player player, List<String> commands) {
        // Commands run with console permissions. <player> is a plain text replacement, not
        // a MiniMessage tag.
        for (String command : commands) {
            getServer().dispatchCommand(getServer().getConsoleSender(),
                    command.replace("<player>", player.getName()));
        }
    }

    /**
     * Each entry reads material[:amount]. "bread:16" gives 16 bread; "bread" gives 1. "bread:x"
     * logs a warning and still gives 1. "bread:0" is raised to 1 by Math.max. An unknown material
     * is skipped with a warning.
     */
    void giveItems(Player player, List<String> entries) {
        for (String entry : entries) {
            String[] parts = entry.split(":");
            Material material = Material.matchMaterial(parts[0].trim());
            if (material == null || !material.isItem()) {
                getLogger().warning("Unknown item in starter config: " + entry);
                continue;
            }
            int amount = 1;
            if (parts.length > 1) {
                try {
                    amount = Math.max(1, Integer.parseInt(parts[1].trim()));
                } catch (NumberFormatException e) {
                    getLogger().warning("Bad amount in starter config: " + entry);
                }
            }
            // addItem returns whatever did not fit, and that is dropped at the player's feet so
            // nothing is lost when the inventory is full.
            Map<Integer, ItemStack> leftover = player.getInventory().addItem(new ItemStack(material, amount));
            for (ItemStack stack : leftover.values()) {
                player.getWorld().dropItemNaturally(player.getLocation(), stack);
            }
        }
    }

    // --- strict mode gate (callbacks from StrictRulesGate) -----------------

    boolean strictMode() {
        return getConfig().getBoolean("rules.strict-mode", false);
    }

    /**
     * Works from a UUID because the strict gate has no Player object, and unlike needsRules it
     * does not check the bypass permission.
     */
    boolean needsRulesStrict(UUID id) {
        return store.acceptedRulesVersion(id) < rulesVersion();
    }

    /** Accept from the strict-mode dialog; a first-time acceptance is remembered for the next onJoin. */
    void acceptRulesStrict(UUID id, String name) {
        // The first-time check has to come before setAcceptedRules replaces the stored 0.
        if (store.acceptedRulesVersion(id) == 0) strictFirstAccept.add(id);
        store.setAcceptedRules(id, name, rulesVersion());
        getLogger().info(name + " accepted rules version " + rulesVersion() + " (strict mode).");
    }

    /** Strict-mode welcome: a non-closeable notice whose button sends a custom click to StrictRulesGate. */
    Dialog strictWelcomeDialog(String name) {
        // The button sends a keyed custom click with no payload, which StrictRulesGate matches
        // against its own constants, instead of a plugin callback.
        ActionButton continueButton = ActionButton.builder(textFor("welcome.button", name))
                .action(DialogAction.customClick(StrictRulesGate.WELCOME_CONTINUE, null)).build();
        return Dialog.create(builder -> builder.empty().base(DialogBase.builder(textFor("welcome.title", name))
                .canCloseWithEscape(false)
                .body(List.of(DialogBody.plainMessage(linesFor("welcome.lines", name), BODY_WIDTH)))
                .build()).type(DialogType.notice(continueButton)));
    }

    /** Strict-mode rules confirmation: accept / decline only, no escape. */
    Dialog strictRulesDialog(String name) {
        ActionButton accept = ActionButton.builder(textFor("rules.accept-button", name))
                .action(DialogAction.customClick(StrictRulesGate.RULES_ACCEPT, null)).build();
        ActionButton decline = ActionButton.builder(textFor("rules.decline-button", name))
                .action(DialogAction.customClick(StrictRulesGate.RULES_DECLINE, null)).build();
        return Dialog.create(builder -> builder.empty().base(DialogBase.builder(textFor("rules.title", name))
                .canCloseWithEscape(false)
                .body(List.of(DialogBody.plainMessage(linesFor("rules.lines", name), BODY_WIDTH)))
                .build()).type(DialogType.confirmation(accept, decline)));
    }

    // --- dialogs -----------------------------------------------------------

    private Dialog welcomeDialog(Player player) {
        // Continue replaces the welcome notice with the rules confirmation for the same player.
        ActionButton continueButton = ActionButton.builder(text("welcome.button", player))
                .action(callback(p -> p.showDialog(rulesDialog(p)))).build();
        return Dialog.create(builder -> builder.empty().base(DialogBase.builder(text("welcome.title", player))
                .canCloseWithEscape(false)
                .body(List.of(DialogBody.plainMessage(lines("welcome.lines", player), BODY_WIDTH)))
                .build()).type(DialogType.notice(continueButton)));
    }

    private Dialog rulesDialog(Player player) {
        // Accept and decline run acceptRules or declineRules on the main thread through callback.
        ActionButton accept = ActionButton.builder(text("rules.accept-button", player))
                .action(callback(this::acceptRules)).build();
        ActionButton decline = ActionButton.builder(text("rules.decline-button", player))
                .action(callback(this::declineRules)).build();
        return Dialog.create(builder -> builder.empty().base(DialogBase.builder(text("rules.title", player))
                .canCloseWithEscape(false)
                .body(List.of(DialogBody.plainMessage(lines("rules.lines", player), BODY_WIDTH)))
                .build()).type(DialogType.confirmation(accept, decline)));
    }

    /** Read-only view for /rules: a closeable notice with a close button. */
    private Dialog rulesViewDialog(Player player) {
        ActionButton close = ActionButton.builder(text("rules.close-button", player)).build();
        return Dialog.create(builder -> builder.empty().base(DialogBase.builder(text("rules.title", player))
                .canCloseWithEscape(true)
                .body(List.of(DialogBody.plainMessage(lines("rules.lines", player), BODY_WIDTH)))
                .build()).type(DialogType.notice(close)));
    }

    private Dialog starterDialog(Player player) {
        // Configured widths are held to 1..1024: 2000 becomes 1024 and 0 becomes 1. Columns below
        // 1 become 1.
        int width = clamp(getConfig().getInt("starter.button-width", 220), 1, 1024);
        int columns = Math.max(1, getConfig().getInt("starter.columns", 1));
        List<ActionButton> buttons = new ArrayList<>();
        for (String id : starterIds()) {
            String base = "starter.options." + id;
            Component label = mini.deserialize(getConfig().getString(base + ".name", id));
            String description = getConfig().getString(base + ".description", "");
            // A blank description gives a button with no tooltip.
            Component tooltip = description.isEmpty() ? null : mini.deserialize(description);
            // Each lambda captures its own loop id, so every button records the option it shows.
            buttons.add(ActionButton.create(label, tooltip, width, callback(p -> chooseStart(p, id))));
        }
        // The multi-action dialog has no exit action, and escape is disabled, so a button must be
        // picked.
        return Dialog.create(builder -> builder.empty().base(DialogBase.builder(text("starter.title", player))
                .canCloseWithEscape(false)
                .body(List.of(DialogBody.plainMessage(lines("starter.lines", player), BODY_WIDTH)))
                .build()).type(DialogType.multiAction(buttons, null, columns)));
    }

    /** Routes a dialog-button click back onto the main thread, single-use. */
    private DialogAction callback(Consumer<Player> action) {
        // The click handler checks that the audience is a Player and schedules the action with
        // runTask, so player and world changes run on the main thread. The online check drops
        // clicks from players who left before the task ran.
        return DialogAction.customClick((response, audience) -> {
            if (audience instanceof Player player) {
                getServer().getScheduler().runTask(this, () -> {
                    if (player.isOnline()) action.accept(player);
                });
            }
        }, ClickCallback.Options.builder().uses(1).lifetime(Duration.ofMinutes(30)).build());
    }

    // --- commands ----------------------------------------------------------

    private void registerCommands() {
        BasicCommand rulesCommand = (source, args) -> {
            if (source.getSender() instanceof Player player) {
                player.showDialog(rulesViewDialog(player));
            } else {
                source.getSender().sendMessage(text("messages.players-only", null));
            }
        };
        BasicCommand checklistCommand = (source, args) -> {
            if (source.getSender() instanceof Player player) {
                checklist.open(player);
            } else {
                source.getSender().sendMessage(text("messages.players-only", null));
            }
        };
        // An anonymous class instead of a lambda, so it can also supply tab suggestions and a
        // permission.
        BasicCommand adminCommand = new BasicCommand() {
            @Override
            public void execute(CommandSourceStack source, String[] args) {
                handleAdmin(source.getSender(), args);
            }

            @Override
            public Collection<String> suggest(CommandSourceStack source, String[] args) {
                // Up to one argument means the subcommand is still being typed.
                if (args.length <= 1) return List.of("reload", "reset", "setlocation", "clearlocation");
                if (args.length == 2) {
                    String sub = args[0].toLowerCase();
                    if (sub.equals("reset")) {
                        List<String> names = new ArrayList<>();
                        for (Player online : getServer().getOnlinePlayers()) names.add(online.getName());
                        return names;
                    }
                    // setlocation and clearlocation complete with the configured starter option
                    // ids.
                    if (sub.equals("setlocation") || sub.equals("clearlocation")) return starterIds();
                }
                return List.of();
            }

            @Override
            public String permission() {
                return ADMIN_PERMISSION;
            }
        };
        // Commands are registered through the lifecycle COMMANDS event, and /checklist and /tasks
        // share one handler.
        getLifecycleManager().registerEventHandler(LifecycleEvents.COMMANDS, event -> {
            event.registrar().register("rules", "Shows the server rules", rulesCommand);
            event.registrar().register("checklist", "Shows your new player checklist", checklistCommand);
            event.registrar().register("tasks", "Shows your new player checklist", checklistCommand);
            event.registrar().register("onboarding", "Wintermark Onboarding admin commands", adminCommand);
        });
    }

    private void handleAdmin(CommandSender sender, String[] args) {
        // No arguments gives an empty subcommand, which falls through to the usage message.
        String sub = args.length >= 1 ? args[0].toLowerCase() : "";
        if (sub.equals("reload")) {
            // Reloading comes first, then missing keys are merged, then the checklist re-reads the
            // fresh config.
            reloadConfig();
            addMissingConfigKeys();
            checklist.load();
            sender.sendMessage(text("messages.reloaded", null));
            return;
        }
        if (sub.equals("reset") && args.length >= 2) {
            // Only names known to the server's player cache resolve, and anyone else gets
            // player-not-found.
            OfflinePlayer target = getServer().getOfflinePlayerIfCached(args[1]);
            if (target == null) {
                sender.sendMessage(text("messages.player-not-found", null));
                return;
            }
            // Wipes rules, starter and checklist state, so the player is onboarded again on the
            // next join.
            store.reset(target.getUniqueId());
            // A cached offline player may have no stored name, so the typed name is used in the
            // reply.
            String name = target.getName() != null ? target.getName() : args[1];
            sender.sendMessage(mini.deserialize(getConfig().getString("messages.reset", ""),
                    Placeholder.unparsed("player", name)));
            return;
        }
        if ((sub.equals("setlocation") || sub.equals("clearlocation")) && args.length >= 2) {
            String optionId = args[1];
            // Unknown ids are rejected with the list of valid ones, so no stray location key is
            // written.
            if (!starterIds().contains(optionId)) {
                sender.sendMessage(mini.deserialize(getConfig().getString("messages.unknown-option", ""),
                        Placeholder.unparsed("options", String.join(", ", starterIds()))));
                return;
            }
            String path = "starter.options." + optionId + ".location";
            TagResolver optionTag = Placeholder.unparsed("option", optionId);
            if (sub.equals("setlocation")) {
                if (!(sender instanceof Player player)) {
                    sender.sendMessage(text("messages.players-only", null));
                    return;
                }
                // The location is written into config.yml and read back later by chooseStart
                // through getLocation.
                getConfig().set(path, player.getLocation());
                saveConfig();
                sender.sendMessage(mini.deserialize(getConfig().getString("messages.location-set", ""), optionTag));
            } else {
                // Setting null removes the location key, so chooseStart no longer teleports for
                // this option.
                getConfig().set(path, null);
                saveConfig();
                sender.sendMessage(mini.deserialize(getConfig().getString("messages.location-cleared", ""), optionTag));
            }
            return;
        }
        // Unknown subcommands, and reset, setlocation or clearlocation without a second argument,
        // end here.
        sender.sendMessage(text("messages.usage", null));
    }

    // --- helpers -----------------------------------------------------------

    /** Merges any keys missing from the user's config.yml from the bundled defaults. */
    private void addMissingConfigKeys() {
        // copyDefaults makes missing keys take their bundled default values, saveConfig writes
        // them to disk, and reloadConfig re-reads the merged file.
        getConfig().options().copyDefaults(true);
        saveConfig();
        reloadConfig();
    }

    private int rulesVersion() {
        // With no version configured the value is 1, so a never-accepted player at 0 is still
        // prompted.
        return getConfig().getInt("rules.version", 1);
    }

    private List<String> starterIds() {
        ConfigurationSection options = getConfig().getConfigurationSection("starter.options");
        // Only top-level option ids are returned (getKeys(false)), copied into a new list; the
        // result is empty when the section is missing.
        return options == null ? List.of() : new ArrayList<>(options.getKeys(false));
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Shares the plugin's MiniMessage instance with the other classes.
     */
    MiniMessage mini() {
        return mini;
    }

    Component text(String path, Player player) {
        // A null player, such as the console, fills <player> with an empty name.
        return textFor(path, player != null ? player.getName() : "");
    }

    /** String-based resolution — used where no Player object is at hand (strict-mode gate). */
    Component textFor(String path, String name) {
        // An unparsed placeholder inserts the name as plain text, so tag syntax in a name is not
        // interpreted. A missing key yields an empty component.
        return mini.deserialize(getConfig().getString(path, ""), Placeholder.unparsed("player", name));
    }

    private Component lines(String path, Player player) {
        return linesFor(path, player != null ? player.getName() : "");
    }

    /**
     * Each list entry is deserialized as one line and the lines are joined with newlines. An
     * absent or empty list gives an empty component.
     */
    private Component linesFor(String path, String name) {
        List<Component> parts = new ArrayList<>();
        for (String line : getConfig().getStringList(path)) {
            parts.add(mini.deserialize(line, Placeholder.unparsed("player", name)));
        }
        return Component.join(JoinConfiguration.newlines(), parts);
    }
}
