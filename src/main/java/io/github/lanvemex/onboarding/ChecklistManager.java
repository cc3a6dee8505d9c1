/*
 * Loads checklist tasks from config into an ordered list, shows a player's progress in a notice
 * dialog, and advances that progress from block breaks and typed commands. The list holds only
 * task definitions. Per-player progress, done flags and the started and finished flags all live in
 * PlayerStore, so load() can rebuild the list without touching player data. Both event handlers
 * build a predicate and pass it to progress(), which adds one step to every matching open task and
 * pays the reward on the event that finishes the last one.
 */
package io.github.lanvemex.onboarding;

import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.type.DialogType;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.JoinConfiguration;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;

/**
 * The new player checklist: tasks from checklist.tasks that gameplay advances, a reward when all
 * are done. Its state lives in PlayerStore; a player's checklist counts only once started.
 */
final class ChecklistManager implements Listener {

    /** A break task with no materials counts any block; an unknown material name is null and matches none. */
    private record Task(String id, Component name, String type, int amount, List<Material> materials, String command) {
    }

    private final OnboardingPlugin plugin;
    private final PlayerStore store;
    /** In config order, which is also the dialog's order. */
    private final List<Task> tasks = new ArrayList<>();

    ChecklistManager(OnboardingPlugin plugin, PlayerStore store) {
        this.plugin = plugin;
        this.store = store;
    }

    // --- config ------------------------------------------------------------

    void load() {
        // Cleared first, so a reload replaces the tasks rather than appending a second copy.
        tasks.clear();
        ConfigurationSection section = plugin.getConfig().getConfigurationSection("checklist.tasks");
        // With no section the list stays empty, so enabled() is false.
        if (section == null) return;
        for (String id : section.getKeys(false)) {
            // A missing type reads as empty and is skipped like any unknown one; the test's type
            // "fish" drops chop-logs and leaves one task.
            String type = section.getString(id + ".type", "");
            if (!type.equals("break") && !type.equals("command")) {
                plugin.getLogger().warning("Unknown checklist task type '" + type + "' for task " + id + ", skipped.");
                continue;
            }
            // The name falls back to the id, and an amount of 0 or below becomes 1. Material names
            // are matched one by one, so ["oak_log", "nope"] becomes [OAK_LOG, null], and
            // Stream.toList keeps that null.
            tasks.add(new Task(id, plugin.mini().deserialize(section.getString(id + ".name", id)), type,
                    Math.max(1, section.getInt(id + ".amount", 1)), section.getStringList(id + ".materials").stream().map(Material::matchMaterial).toList(),
                    section.getString(id + ".command", "")));
        }
    }

    boolean enabled() {
        // Needs both the flag, which defaults to true, and at least one loaded task.
        return plugin.getConfig().getBoolean("checklist.enabled", true) && !tasks.isEmpty();
    }

    int taskCount() {
        return tasks.size();
    }

    // --- a player's checklist ----------------------------------------------

    void start(Player player) {
        // Checked first, so the store is written only when the flag is not yet set.
        if (!store.checklistStarted(player.getUniqueId())) store.setChecklistStarted(player.getUniqueId());
    }

    void open(Player player) {
        UUID id = player.getUniqueId();
        if (!enabled() || !store.checklistStarted(id)) {
            player.sendMessage(plugin.text("checklist.not-started-message", player));
            return;
        }
        List<Component> lines = new ArrayList<>();
        for (Task task : tasks) {
            // A done task shows the done line without numbers; an open one fills in progress and
            // amount, as in "Chop logs: 7/8".
            lines.add(store.taskDone(id, task.id())
                    ? line("checklist.task-done-line", task)
                    : line("checklist.task-line", task,
                            Placeholder.unparsed("progress", String.valueOf(store.taskProgress(id, task.id()))),
                            Placeholder.unparsed("amount", String.valueOf(task.amount()))));
        }
        ActionButton close = ActionButton.builder(plugin.text("checklist.close-button", player)).build();
        player.showDialog(Dialog.create(builder -> builder.empty().base(DialogBase.builder(plugin.text("checklist.title", player))
                .canCloseWithEscape(true)
                .body(List.of(DialogBody.plainMessage(Component.join(JoinConfiguration.newlines(), lines), OnboardingPlugin.BODY_WIDTH)))
                .build()).type(DialogType.notice(close))));
    }

    /** A checklist text with <task> and any further placeholders filled. */
    private Component line(String path, Task task, TagResolver... more) {
        // A missing text gives an empty line; the extra resolvers are merged with <task>.
        return plugin.mini().deserialize(plugin.getConfig().getString(path, ""),
                Placeholder.component("task", task.name()), TagResolver.resolver(more));
    }

    // --- progress ----------------------------------------------------------

    @EventHandler
    public void onBreak(BlockBreakEvent event) {
        Material type = event.getBlock().getType();
        progress(event.getPlayer(), task -> task.type().equals("break")
                && (task.materials().isEmpty() || task.materials().contains(type)));
    }

    @EventHandler
    public void onCommand(PlayerCommandPreprocessEvent event) {
        // The label is the first word, its slash left off.
        String label = event.getMessage().split(" ")[0].substring(1);
        // Compared case-insensitively with the typed label, before the command itself runs, so
        // "/Rules" counts for a task whose command is "rules".
        progress(event.getPlayer(), task -> task.type().equals("command") && task.command().equalsIgnoreCase(label));
    }

    private void progress(Player player, Predicate<Task> counts) {
        UUID id = player.getUniqueId();
        // Nothing counts before the checklist is started or after it is finished, which also keeps
        // the reward from being paid twice.
        if (!store.checklistStarted(id) || store.checklistDone(id)) return;
        boolean anyDone = false;
        for (Task task : tasks) {
            // Tasks already done are skipped, so nothing more is added to their stored progress.
            if (!counts.test(task) || store.taskDone(id, task.id())) continue;
            // The task is done once the count returned by addTaskProgress reaches the amount:
            // against an amount of 8, a count of 7 leaves it open, and 8 marks it done and
            // announces it.
            if (store.addTaskProgress(id, task.id(), 1, task.amount()) < task.amount()) continue;
            store.setTaskDone(id, task.id());
            player.sendMessage(line("checklist.task-done-message", task));
            anyDone = true;
        }
        // The all-done scan runs only on an event that has just finished a task; an event that
        // finishes nothing never completes the checklist.
        if (!anyDone || !tasks.stream().allMatch(task -> store.taskDone(id, task.id()))) return;
        store.setChecklistDone(id);
        player.sendMessage(plugin.text("checklist.completed-message", player));
        plugin.getLogger().info(player.getName() + " completed the checklist.");
        plugin.giveItems(player, plugin.getConfig().getStringList("checklist.reward.items"));
        plugin.runCommands(player, plugin.getConfig().getStringList("checklist.reward.commands"));
    }
}
