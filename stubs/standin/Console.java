// The stand-in server's console (not Paper): the start. It loads the plug-in, runs 20 ticks a second on the main
// thread and runs each line of input there, waiting 40 ticks before the next; at the end of input it stops.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.SynchronousQueue;

import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;

public final class Console {

    private static final String END = "\0end of input";

    /** Arguments: the server folder, run/ when none is given. */
    public static void main(String[] args) throws Exception {
        run(new File(args.length > 0 ? args[0] : "run"), new BufferedReader(new InputStreamReader(System.in)), System.out, 50);
    }

    /** Runs the server until the input ends; tickMillis is 50 for 20 ticks a second. */
    public static void run(File folder, BufferedReader input, PrintStream out, long tickMillis) throws Exception {
        Server server = new Server(folder, out);
        server.enable();
        // A line is read only when the main thread takes the one before it.
        SynchronousQueue<String> lines = new SynchronousQueue<>();
        Thread reader = new Thread(() -> {
            try {
                String line;
                do {
                    line = input.readLine();
                    lines.put(line == null ? END : line);
                } while (line != null);
            } catch (IOException | InterruptedException e) {
                e.printStackTrace();
            }
        }, "console reader");
        reader.setDaemon(true);
        reader.start();
        long wait = 0;
        while (true) {
            if (wait > 0) {
                wait--;
            } else {
                String line = lines.poll();
                if (line == END) break;
                if (line != null && !line.isBlank()) wait = run(server, line);
            }
            server.getScheduler().tick();
            Thread.sleep(tickMillis);
        }
        server.disable();
    }

    /** Runs one console line; returns the ticks to wait before the next. */
    private static long run(Server server, String line) {
        String[] words = line.trim().split(" +");
        int slash = line.indexOf('/');
        try {
            if (slash == 0) {
                // No ServerCommandEvent is fired first, unlike Paper.
                server.dispatchCommand(server.getConsoleSender(), line.substring(1));
            } else if (words[0].equals("tab")) {
                // The line is not trimmed: a trailing space gives an empty last argument.
                CommandSender sender = words[1].equals("console") ? server.getConsoleSender() : online(server, words[1]);
                server.print(sender.getName(), "suggestions: " + String.join(", ", server.suggest(sender, line.substring(slash + 1))));
            } else if (words[1].startsWith("/")) {
                Player player = online(server, words[0]);
                String command = line.substring(slash).trim();
                server.getPluginManager().callEvent(new PlayerCommandPreprocessEvent(player, command));
                // The command always runs as typed, unlike Paper, where a handler of the
                // preprocess event can cancel it or change it first.
                server.dispatchCommand(player, command.substring(1));
            } else {
                switch (words[0]) {
                    case "join" -> server.connect(words[1], Set.of(Arrays.copyOfRange(words, 2, words.length)));
                    case "quit" -> server.quit(known(server, words[1]));
                    case "click" -> known(server, words[1]).click(Integer.parseInt(words[2]));
                    case "escape" -> known(server, words[1]).escape();
                    case "move" -> online(server, words[1]).moveTo(Double.parseDouble(words[2]), Double.parseDouble(words[3]),
                            Double.parseDouble(words[4]));
                    case "break" -> server.getPluginManager().callEvent(new BlockBreakEvent(new Block(Objects.requireNonNull(
                            Material.matchMaterial(words[2]), "no material " + words[2])), online(server, words[1])));
                    case "wait" -> {
                        return Long.parseLong(words[1]) * 20;
                    }
                    default -> throw new IllegalArgumentException("unknown console line");
                }
            }
        } catch (RuntimeException e) {
            server.print("console", "Can't run '" + line + "': " + e.getMessage());
        }
        return 40;
    }

    private static Player known(Server server, String name) {
        Player player = server.getOfflinePlayerIfCached(name);
        if (player == null) throw new IllegalArgumentException("no player named " + name);
        return player;
    }

    private static Player online(Server server, String name) {
        Player player = known(server, name);
        if (!player.isOnline()) throw new IllegalArgumentException(name + " is not online");
        return player;
    }
}
