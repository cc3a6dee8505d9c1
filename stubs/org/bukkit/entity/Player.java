// Stand-in for Paper's Player, not Paper: a player of the stand-in server, from connecting to leaving.
package org.bukkit.entity;

import io.papermc.paper.connection.PlayerCommonConnection;
import io.papermc.paper.connection.PlayerConfigurationConnection;
import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.event.player.PlayerCustomClickEvent;
import io.papermc.paper.registry.data.dialog.ActionButton;

import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.kyori.adventure.dialog.DialogLike;
import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.PlayerInventory;

public final class Player implements CommandSender, OfflinePlayer {

    private final Server server;
    private final String name;
    private final Set<String> permissions;
    private final PlayerInventory inventory;
    private volatile Location location;
    private volatile Dialog dialog;
    private volatile boolean online;
    private volatile boolean gone;
    /** The configuration connection until the player joins, then the game connection. */
    private volatile PlayerCommonConnection connection = new PlayerConfigurationConnection(this);

    public Player(Server server, String name, Set<String> permissions, World world) {
        this.server = server;
        this.name = name;
        this.permissions = permissions;
        this.inventory = new PlayerInventory(this::show);
        this.location = new Location(world, 0.5, 64, 0.5, 0, 0);
    }

    public UUID getUniqueId() {
        // The same for a name in every run, as on an offline-mode server.
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public String getName() {
        return name;
    }

    public boolean isOnline() {
        return online;
    }

    public boolean hasPermission(String permission) {
        // Only the names given at join count, unlike Paper, where operator status and permission
        // defaults also grant permissions.
        return permissions.contains(permission);
    }

    @Override
    public void sendMessage(Component message) {
        show(Server.plain(message));
    }

    @Override
    public void showDialog(DialogLike dialog) {
        this.dialog = (Dialog) dialog;
        show(dialog.toString());
    }

    @Override
    public void closeDialog() {
        dialog = null;
    }

    public void kick(Component reason) {
        // No PlayerKickEvent is fired, unlike Paper.
        leave("kicked: " + Server.plain(reason));
    }

    public CompletableFuture<Boolean> teleportAsync(Location destination) {
        // Always succeeds at once, unlike Paper, where the future completes later and can give
        // false, as when a teleport event is cancelled.
        location = destination;
        show("teleported to " + destination);
        return CompletableFuture.completedFuture(true);
    }

    public PlayerInventory getInventory() {
        return inventory;
    }

    public World getWorld() {
        return location.getWorld();
    }

    public Location getLocation() {
        return location;
    }

    public void show(String text) {
        server.print(name, text);
    }

    public PlayerCommonConnection getConnection() {
        return connection;
    }

    /** False when the connection ended before the join. */
    public boolean join(PlayerCommonConnection gameConnection) {
        if (gone) return false;
        connection = gameConnection;
        online = true;
        show("joined the game");
        return true;
    }

    /** Ends the connection once; what ended it is shown. */
    public void leave(String what) {
        if (gone) return;
        gone = true;
        online = false;
        dialog = null;
        show(what);
    }

    public void moveTo(double x, double y, double z) {
        location = new Location(location.getWorld(), x, y, z, location.getYaw(), location.getPitch());
    }

    /** Clicks button n (from 1): the dialog closes, then the button's action runs. */
    public void click(int number) {
        Dialog shown = dialog;
        if (shown == null || number < 1 || number > shown.buttons().size()) {
            show("has no button " + number + " to click");
            return;
        }
        ActionButton button = shown.buttons().get(number - 1);
        dialog = null;
        if (button.action() == null) return;
        if (button.action().key() != null) {
            server.getPluginManager().callEvent(new PlayerCustomClickEvent(button.action().key(), connection));
        } else {
            button.action().run(this);
        }
    }

    public void escape() {
        Dialog shown = dialog;
        if (shown != null && shown.base().canCloseWithEscape()) {
            dialog = null;
            show("closed the dialog");
        } else {
            show("can't close this with escape");
        }
    }
}
