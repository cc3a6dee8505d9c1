// Stand-in for Paper's Server, not Paper: a plain host that loads the plug-in by its plugin.yml
// and runs it on a main thread that standin.Console drives. One world, "world", is loaded.
package org.bukkit;

import io.papermc.paper.command.brigadier.BasicCommand;
import io.papermc.paper.connection.PlayerCommonConnection;
import io.papermc.paper.connection.PlayerConfigurationConnection;
import io.papermc.paper.event.connection.configuration.AsyncPlayerConnectionConfigureEvent;

import com.destroystokyo.paper.event.player.PlayerConnectionCloseEvent;

import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public final class Server {

    private final File folder;
    private final PrintStream out;
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final Map<String, BasicCommand> commands = new ConcurrentHashMap<>();
    private final World world = new World("world", this);
    /** By lower-case name: the latest player of each name that connected in this run. */
    private final Map<String, Player> players = new ConcurrentHashMap<>();
    private final CommandSender console = new CommandSender() {
        public String getName() {
            return "console";
        }

        public boolean hasPermission(String permission) {
            return true;
        }

        @Override
        public void sendMessage(Component message) {
            print("console", plain(message));
        }
    };
    private JavaPlugin plugin;

    public Server(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
        // The one vanilla command the default config uses.
        register("say", "Broadcasts a message", (source, args) -> print("broadcast", String.join(" ", args)));
    }

    public static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    /** Prints each line of text as shown to the one named. */
    public void print(String name, String text) {
        synchronized (out) {
            for (String line : text.split("\n")) out.println("[" + name + "] " + line);
        }
    }

    /** Loads the plug-in named by plugin.yml's main on the classpath and enables it. */
    public void enable() throws Exception {
        Map<String, Object> description;
        try (InputStream in = Server.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        String name = description.get("name").toString();
        // Log lines print under the plug-in name, INFO bare and other levels prefixed, as in
        // "WARNING: Bad amount in starter config: bread:x", not in a real server's log format.
        Logger logger = new Logger(name, null) {
            @Override
            public void log(LogRecord record) {
                print(name, (record.getLevel() == Level.INFO ? "" : record.getLevel() + ": ") + record.getMessage());
            }
        };
        plugin = (JavaPlugin) Class.forName(description.get("main").toString()).getDeclaredConstructor().newInstance();
        plugin.init(this, new File(folder, "plugins/" + name), logger);
        plugin.onEnable();
    }

    public void disable() {
        plugin.onDisable();
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public void register(String label, String description, BasicCommand command) {
        commands.put(label, command);
    }

    /** A player connects: the configuration phase runs on the connection's own thread, then the player joins. */
    public void connect(String name, Set<String> permissions) {
        Player player = new Player(this, name, permissions, world);
        players.put(name.toLowerCase(Locale.ROOT), player);
        Thread thread = new Thread(() -> {
            pluginManager.callEvent(new AsyncPlayerConnectionConfigureEvent(
                    (PlayerConfigurationConnection) player.getConnection()));
            scheduler.runTask(plugin, () -> {
                // The join is scheduled on the main thread after configuration; when join()
                // returns false, no PlayerJoinEvent fires.
                if (player.join(new PlayerCommonConnection() { })) pluginManager.callEvent(new PlayerJoinEvent(player));
            });
        }, name + " configuration");
        thread.setDaemon(true);
        thread.start();
    }

    public void quit(Player player) {
        player.leave("left the game");
        // Only the close event fires here; Paper also fires PlayerQuitEvent.
        pluginManager.callEvent(new PlayerConnectionCloseEvent(player.getUniqueId()));
    }

    public Player getOfflinePlayerIfCached(String name) {
        // Finds only players who connected in this run; Paper also finds players cached from
        // earlier sessions.
        return players.get(name.toLowerCase(Locale.ROOT));
    }

    public Collection<Player> getOnlinePlayers() {
        return players.values().stream().filter(Player::isOnline).toList();
    }

    public CommandSender getConsoleSender() {
        return console;
    }

    /** Runs a command line without its slash; one unknown to the sender, or not permitted, is reported. */
    public boolean dispatchCommand(CommandSender sender, String line) {
        String[] words = line.split(" ", -1);
        BasicCommand command = allowed(sender, words[0]);
        if (command == null) return false;
        command.execute(() -> sender, Arrays.copyOfRange(words, 1, words.length));
        return true;
    }

    /**
     * Unlike tab completion on Paper, an unknown or forbidden label also sends the "Unknown
     * command" message here.
     */
    public Collection<String> suggest(CommandSender sender, String line) {
        String[] words = line.split(" ", -1);
        BasicCommand command = allowed(sender, words[0]);
        return command == null ? List.of() : command.suggest(() -> sender, Arrays.copyOfRange(words, 1, words.length));
    }

    private BasicCommand allowed(CommandSender sender, String label) {
        BasicCommand command = commands.get(label.toLowerCase(Locale.ROOT));
        if (command != null && (command.permission() == null || sender.hasPermission(command.permission()))) {
            return command;
        }
        sender.sendMessage(Component.text("Unknown command: /" + label));
        return null;
    }
}
