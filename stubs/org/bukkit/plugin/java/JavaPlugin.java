// Stand-in for Paper's JavaPlugin, not Paper: the plug-in's data folder, config.yml and logger.
package org.bukkit.plugin.java;

import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;

public abstract class JavaPlugin {

    private Server server;
    private File dataFolder;
    private Logger logger;
    private YamlConfiguration config;

    /** Called by the stand-in server before onEnable, as Paper's plug-in loader would. */
    public final void init(Server server, File dataFolder, Logger logger) {
        this.server = server;
        this.dataFolder = dataFolder;
        this.logger = logger;
    }

    public abstract void onEnable();

    public abstract void onDisable();

    public Server getServer() {
        return server;
    }

    public File getDataFolder() {
        return dataFolder;
    }

    public Logger getLogger() {
        return logger;
    }

    public YamlConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    /** Reads config.yml from the data folder, with the bundled one as its defaults. */
    public void reloadConfig() {
        config = YamlConfiguration.loadConfiguration(configFile());
        try (Reader bundled = new InputStreamReader(bundledConfig(), StandardCharsets.UTF_8)) {
            config.setDefaults(YamlConfiguration.loadConfiguration(bundled));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Writes the bundled config.yml only when the data folder has none. */
    public void saveDefaultConfig() {
        if (configFile().exists()) return;
        try (InputStream bundled = bundledConfig()) {
            Files.createDirectories(dataFolder.toPath());
            Files.copy(bundled, configFile().toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void saveConfig() {
        try {
            getConfig().save(configFile());
        } catch (IOException e) {
            logger.severe("Could not save config.yml: " + e.getMessage());
        }
    }

    /** Each handler runs at once. */
    public LifecycleEvents.Manager getLifecycleManager() {
        // On Paper a handler runs only when its event fires, such as when commands are being
        // registered.
        return (type, handler) -> handler.accept(() -> server);
    }

    private File configFile() {
        return new File(dataFolder, "config.yml");
    }

    private InputStream bundledConfig() {
        return getClass().getClassLoader().getResourceAsStream("config.yml");
    }
}
