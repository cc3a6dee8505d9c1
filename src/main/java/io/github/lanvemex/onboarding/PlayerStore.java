/*
 * Keeps each player's onboarding state in players.yml in the plugin's data folder, under the
 * player's UUID string: name, accepted rules version, chosen starter option, checklist flags and
 * per-task progress. Reads for unknown players fall back to 0, false or null. Most setters write
 * the file at once. addTaskProgress only marks the store dirty, leaving that write to saveIfDirty,
 * which the plugin calls on a timer and at shutdown.
 */
package io.github.lanvemex.onboarding;

import java.io.File;
import java.io.IOException;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.configuration.file.YamlConfiguration;

/** Per-player persisted state in players.yml: name, accepted rules version, chosen starter
 *  and checklist progress. */
final class PlayerStore {

    private final File file;
    private final Logger logger;
    private final YamlConfiguration data;
    /**
     * Set only by addTaskProgress and cleared by a successful save, so any immediate save also
     * writes pending progress.
     */
    private boolean dirty;

    PlayerStore(File dataFolder, Logger logger) {
        this.file = new File(dataFolder, "players.yml");
        this.logger = logger;
        // A missing players.yml loads as an empty configuration, so every player starts with
        // default values.
        this.data = YamlConfiguration.loadConfiguration(file);
    }

    int acceptedRulesVersion(UUID id) {
        // 0 means never accepted, and the plugin treats 0 as a first-time acceptance.
        return data.getInt(id + ".rules-version", 0);
    }

    void setAcceptedRules(UUID id, String name, int version) {
        data.set(id + ".name", name);
        data.set(id + ".rules-version", version);
        data.set(id + ".rules-accepted-at", System.currentTimeMillis());
        save();
    }

    String chosenStart(UUID id) {
        // Null means no starter chosen yet, which is what needsStarter and chooseStart check for.
        return data.getString(id + ".start");
    }

    void setChosenStart(UUID id, String optionId) {
        data.set(id + ".start", optionId);
        data.set(id + ".start-chosen-at", System.currentTimeMillis());
        save();
    }

    // --- checklist state ---------------------------------------------------

    boolean checklistStarted(UUID id) {
        return data.getBoolean(id + ".checklist.started", false);
    }

    void setChecklistStarted(UUID id) {
        data.set(id + ".checklist.started", true);
        save();
    }

    boolean checklistDone(UUID id) {
        return data.getBoolean(id + ".checklist.done", false);
    }

    void setChecklistDone(UUID id) {
        data.set(id + ".checklist.done", true);
        data.set(id + ".checklist.done-at", System.currentTimeMillis());
        save();
    }

    int taskProgress(UUID id, String task) {
        return data.getInt(id + ".checklist.tasks." + task + ".progress", 0);
    }

    /** Adds progress (capped at {@code max}), returns the new total; marks dirty, saved by the flush. */
    int addTaskProgress(UUID id, String task, int delta, int max) {
        // The sum is capped at max, not checked against it: progress 3 plus delta 2 with max 4
        // stores 4.
        int value = Math.min(max, taskProgress(id, task) + delta);
        data.set(id + ".checklist.tasks." + task + ".progress", value);
        dirty = true;
        return value;
    }

    boolean taskDone(UUID id, String task) {
        return data.getBoolean(id + ".checklist.tasks." + task + ".done", false);
    }

    void setTaskDone(UUID id, String task) {
        data.set(id + ".checklist.tasks." + task + ".done", true);
        save();
    }

    /** Admin: wipes a player's onboarding state so rules/starter/checklist apply again. */
    void reset(UUID id) {
        // Removing the whole UUID section clears every field at once, including checklist
        // progress.
        data.set(id.toString(), null);
        save();
    }

    void saveIfDirty() {
        if (dirty) save();
    }

    private void save() {
        try {
            data.save(file);
            // The flag is cleared only on success, so after a failed write the next timer flush
            // tries again.
            dirty = false;
        } catch (IOException e) {
            logger.warning("Could not save players.yml: " + e.getMessage());
        }
    }
}
