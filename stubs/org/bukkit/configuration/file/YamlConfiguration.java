// Stand-in for Paper's YamlConfiguration, not Paper, over SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

public final class YamlConfiguration extends ConfigurationSection {

    private YamlConfiguration defaults;

    /** A missing or unreadable file gives an empty configuration. */
    public static YamlConfiguration loadConfiguration(File file) {
        if (!file.isFile()) return new YamlConfiguration();
        try (Reader reader = Files.newBufferedReader(file.toPath())) {
            return loadConfiguration(reader);
        } catch (IOException | YAMLException e) {
            System.err.println("Could not load " + file + ": " + e.getMessage());
            return new YamlConfiguration();
        }
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        if (new Yaml().load(reader) instanceof Map<?, ?> tree) config.putAll(tree);
        return config;
    }

    public void setDefaults(YamlConfiguration defaults) {
        this.defaults = defaults;
    }

    /** Stands in for Paper's options object as well. */
    public YamlConfiguration options() {
        return this;
    }

    /** With true, merges in at once the default keys that this configuration lacks. */
    public YamlConfiguration copyDefaults(boolean copy) {
        // Bukkit only records this option and adds the defaults whenever values are listed or
        // saved, while here they are copied once, on this call.
        if (copy && defaults != null) addMissing(defaults);
        return this;
    }

    public void save(File file) throws IOException {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        if (file.getParentFile() != null) Files.createDirectories(file.getParentFile().toPath());
        Files.writeString(file.toPath(), new Yaml(options).dump(toTree()));
    }
}
