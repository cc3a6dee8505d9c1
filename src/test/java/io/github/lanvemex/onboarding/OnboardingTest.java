/*
 * Runs the plug-in end to end. Each test feeds console lines to standin.Console over a temporary
 * server folder, captures everything printed, and checks that lines appear in order or that
 * config.yml and players.yml hold the expected text. Several run() calls in one test share the
 * folder, so a later run sees what an earlier one saved. config() edits config.yml as plain text,
 * and a "hook" line lets a test change files between two lines of the same running server.
 */
package io.github.lanvemex.onboarding;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Console;

/** The jobs from console lines, through the stand-in server that loads the plug-in by its plugin.yml. */
final class OnboardingTest {

    /** Welcome, rules accepted, the miner start. */
    private static final String ONBOARD = "join Alice\nclick Alice 1\nclick Alice 1\nclick Alice 2\n";

    /**
     * JUnit gives each test a fresh folder, so no config or player data carries over between
     * tests.
     */
    @TempDir
    Path dir;

    private Path path(String name) {
        // This name must match the name in plugin.yml, because the server puts the plug-in folder
        // at plugins/ followed by that name.
        return dir.resolve("plugins/WintermarkOnboarding/" + name);
    }

    private String file(String name) throws IOException {
        return Files.readString(path(name));
    }

    /** A line "hook" runs the hook before the next line is read. */
    private String run(String lines, Callable<?>... hook) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Console.run(dir.toFile(), new BufferedReader(new StringReader(lines)) {
            @Override
            public String readLine() throws IOException {
                String line = super.readLine();
                if (!"hook".equals(line)) return line;
                try {
                    // Only the first callable runs, each time a hook line appears. Its exception
                    // is wrapped in an IOException because readLine may throw no other checked
                    // exception.
                    hook[0].call();
                } catch (Exception e) {
                    throw new IOException(e);
                }
                // The hook line itself is consumed, and the following line is returned in its
                // place.
                return super.readLine();
            }
        }, new PrintStream(out, true), 1);
        return out.toString();
    }

    /** Edits config.yml, which a start writes first. */
    private Void config(String from, String to) throws Exception {
        // path("") is the plug-in folder. When it is missing, an empty run lets the plug-in write
        // the default config.yml before it is edited.
        if (!Files.exists(path(""))) run("");
        // Fails with the searched text as its message when that text is absent, so a changed
        // default config breaks the test instead of editing nothing.
        assertTrue(file("config.yml").contains(from), from);
        Files.writeString(path("config.yml"), file("config.yml").replace(from, to));
        return null;
    }

    private static void assertOrder(String out, String... parts) {
        int at = 0;
        // Each search starts at the start of the previous match, so the parts must appear in the
        // given order, and two equal parts may match the same occurrence.
        for (String part : parts) assertTrue((at = out.indexOf(part, at)) >= 0, part + " not in order in\n" + out);
    }

    @Test
    void startWritesMissingKeysIntoAnExistingConfig() throws Exception {
        Files.createDirectories(path(""));
        Files.writeString(path("config.yml"), "rules:\n  version: 3\n");
        // A config holding only a rules version must be completed with defaults, and the startup
        // line reports version 3 with the default option and task counts.
        assertTrue(run("").contains("enabled (rules version 3, 2 starter options, 2 checklist tasks)."));
        assertTrue(file("config.yml").contains("decline-kick-message"));
    }

    @Test
    void newPlayerIsOnboarded() throws Exception {
        // ONBOARD clicks Welcome's first button, accepts the rules, and picks the second starter
        // option, Miner, whose items, broadcast and checklist dialog must then follow in order.
        assertOrder(run(ONBOARD), "[Alice] dialog: Welcome", "[Alice] dialog: Server rules", "[Alice] Thanks, Alice!",
                "[Alice]   [2] Miner - A pickaxe", "[Alice] received 32 torch", "[broadcast] Alice went down the mines",
                "[Alice] Alice, you started as Miner.", "[Alice]   Chop logs: 0/8");
    }

    @Test
    void decliningKicksAndWelcomeCanBeOff() throws Exception {
        config("welcome:\n  enabled: true", "welcome:\n  enabled: false");
        String out = run("join Bob\nclick Bob 2\n");
        assertFalse(out.contains("Welcome"));
        assertOrder(out, "[Bob] dialog: Server rules", "[Bob] kicked: You must accept the rules to play here.");
    }

    @Test
    void starterItemsAndLocation() throws Exception {
        config("- stone_hoe\n", "- bread:0\n      - bread:x\n      - water\n      - stone:2400\n"
                + "      location: {world: world, x: 10.0, y: 70.0, z: -5.0}\n");
        // The added entries are bread:0 and bread:x, each given as 1 bread (bread:x after a
        // warning), water, which is refused as unknown, and stone:2400, which is split into 2176
        // received and 224 dropped.
        assertOrder(run("join Alice\nclick Alice 1\nclick Alice 1\nclick Alice 1\n"), "received 16 bread",
                "received 1 bread", "WARNING: Bad amount in starter config: bread:x", "received 1 bread",
                "WARNING: Unknown item in starter config: water", "received 2176 stone", "[world] dropped 224 stone",
                "[Alice] teleported to world 10.0 70.0 -5.0");
    }

    @Test
    void laterJoinsAreGated() throws Exception {
        // Alice accepts the rules but leaves before choosing, so her next join shows the choice
        // again; Carol's bypass permission skips every dialog.
        String out = run("join Alice\nclick Alice 1\nclick Alice 1\nquit Alice\njoin Alice\nclick Alice 2\n"
                + "join Carol wintermark.onboarding.bypass\n");
        assertOrder(out, "[Alice] dialog: Choose", "[Alice] left", "[Alice] dialog: Choose");
        assertFalse(out.contains("[Carol] dialog"));
        // Raising the rules version makes Alice accept the rules again, and the checklist dialog
        // is not reopened.
        config("version: 1", "version: 2");
        out = run("join Alice\nclick Alice 1\nclick Alice 1\n");
        assertOrder(out, "[Alice] dialog: Server rules", "[Alice] Thanks, Alice!");
        assertFalse(out.contains("dialog: New player checklist"));
    }

    @Test
    void rulesCommand() throws Exception {
        // Dan bypasses onboarding but can still open the rules and close them with escape, while
        // the console is refused.
        assertOrder(run("join Dan wintermark.onboarding.bypass\nDan /rules\nescape Dan\n/rules\n"), "[Dan] dialog: Server rules",
                "[Dan]   [1] Close", "[Dan] closed the dialog", "[console] Only players can use this command.");
    }

    @Test
    void checklistCommands() throws Exception {
        // escape closes the checklist dialog that the start opened, and /tasks opens it again.
        assertOrder(run(ONBOARD + "escape Alice\nAlice /tasks\n/checklist\n"), "[Alice] closed", "[Alice] dialog: New player checklist",
                "[console] Only players");
    }

    @Test
    void reloadReadsConfigAndMergesMissingKeys() throws Exception {
        // The hook runs while the server is up, after "wait 1": it renames the reloaded message
        // key and changes a task name, so the reload must still print its message and show the new
        // name.
        assertOrder(run(ONBOARD + "wait 1\nhook\n/onboarding reload\nAlice /checklist\n", () -> {
            config("  reloaded:", "  old-reloaded:");
            return config("name: Chop logs", "name: Fell trees");
        }), "[console] WintermarkOnboarding reloaded.", "[Alice]   Fell trees: 0/8");
    }

    @Test
    void resetWipesAPlayer() throws Exception {
        // The name lookup ignores case, so "alice" finds Alice, and after the reset her next join
        // starts at Welcome again.
        assertOrder(run(ONBOARD + "/onboarding reset alice\n/onboarding reset Nobody\nquit Alice\njoin Alice\n"),
                "[console] Onboarding reset for Alice.", "[console] No player by that name", "[Alice] dialog: Welcome");
        assertFalse(file("players.yml").contains("miner"));
    }

    @Test
    void setAndClearLocation() throws Exception {
        // Ann, with the admin permission, stores her own position; the console has no position,
        // and an unknown option lists the valid ones.
        assertOrder(run("join Ann wintermark.onboarding.admin\nmove Ann 10 70 -5\nAnn /onboarding setlocation miner\n"
                        + "/onboarding setlocation miner\n/onboarding clearlocation nope\n"), "[Ann] Location set for miner.",
                "[console] Only players", "[console] Unknown starter option. Options: farmer, miner");
        assertTrue(file("config.yml").contains("x: 10.0"));
        // A separate run, so the location is cleared from the file the first run saved.
        assertTrue(run("/onboarding clearlocation miner\n").contains("[console] Location cleared for miner."));
        assertFalse(file("config.yml").contains("x: 10.0"));
    }

    @Test
    void adminCommandPermissionUsageAndCompletion() throws Exception {
        // Alice lacks the admin permission, so the command is unknown to her; a trailing space
        // asks for completion of the next argument.
        assertOrder(run("join Alice\nAlice /onboarding reload\n/onboarding\n/onboarding nope\ntab console /onboarding \n"
                        + "tab console /onboarding reset \ntab console /onboarding setlocation \n"),
                "[Alice] Unknown command: /onboarding", "[console] Usage: /onboarding", "[console] Usage:",
                "suggestions: reload, reset, setlocation, clearlocation", "suggestions: Alice", "suggestions: farmer, miner");
    }

    @Test
    void checklistAdvancesFlushesAndRewards() throws Exception {
        assertOrder(run(ONBOARD + "Alice /rules\nbreak Alice stone\n" + "break Alice oak_log\n".repeat(7) + "Alice /checklist\n"),
                "[Alice] Task done: Read the rules", "[Alice]   Chop logs: 7/8");
        // A progress of 7 is already in players.yml when the run ends.
        assertTrue(file("players.yml").contains("progress: 7"));
        // A new server over the same folder: the eighth log, of a different kind, finishes the
        // task, and the reward follows.
        assertOrder(run("join Alice\nbreak Alice birch_log\n"), "[Alice] Task done: Chop logs", "[Alice] Checklist complete",
                "[Alice] received 8 iron_ingot");
    }

    @Test
    void checklistDisabledOrWithAnUnknownTaskType() throws Exception {
        config("type: break", "type: fish");
        config("checklist:\n  enabled: true", "checklist:\n  enabled: false");
        String out = run(ONBOARD + "Alice /checklist\n");
        // Type fish drops chop-logs, leaving one task, and with the checklist disabled even a
        // started player has nothing to open.
        assertOrder(out, "Unknown checklist task type 'fish' for task chop-logs", "1 checklist tasks", "[Alice] You have no checklist yet.");
        assertFalse(out.contains("dialog: New player checklist"));
    }

    @Test
    void strictModeHoldsTheConnectionUntilAccepted() throws Exception {
        config("strict-mode: false", "strict-mode: true");
        String out = run("join Eve\nclick Eve 1\nclick Eve 1\njoin Finn\nclick Finn 1\nclick Finn 2\n");
        // In strict mode the welcome and rules dialogs come before the join, and the starter
        // choice comes after it.
        assertOrder(out, "[Eve] dialog: Welcome", "[Eve] dialog: Server rules", "[Eve] joined", "[Eve] Thanks", "[Eve] dialog: Choose");
        assertOrder(out, "[Finn] dialog: Server rules", "[Finn] disconnected: You must accept the rules");
        // Finn declined during configuration, so he never joined and nothing about him was saved.
        assertFalse(out.contains("[Finn] joined") || file("players.yml").contains("Finn"));
    }
}
