// Stand-in for Paper's ConfigurationSection, not Paper: values by dotted path, kept in file order.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Location;
import org.bukkit.World;

public class ConfigurationSection {

    private final Map<String, Object> values = new LinkedHashMap<>();

    /**
     * Reads only values set here, unlike Bukkit, where a missing path falls back to the defaults
     * set on the root configuration; here defaults count only once copyDefaults(true) has merged
     * them in.
     */
    public Object get(String path) {
        int dot = path.indexOf('.');
        if (dot < 0) return values.get(path);
        return values.get(path.substring(0, dot)) instanceof ConfigurationSection section
                ? section.get(path.substring(dot + 1)) : null;
    }

    /** Sets a value, making the sections on its path; null removes it. */
    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            if (value == null) values.remove(path);
            else values.put(path, value);
            return;
        }
        String head = path.substring(0, dot);
        if (!(values.get(head) instanceof ConfigurationSection)) {
            if (value == null) return;
            values.put(head, new ConfigurationSection());
        }
        ((ConfigurationSection) values.get(head)).set(path.substring(dot + 1), value);
    }

    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection section ? section : null;
    }

    /** The keys of this section alone, in order; deep keys are not served. */
    public Set<String> getKeys(boolean deep) {
        // Bukkit's getKeys(true) also lists nested keys as dotted paths, such as a.b.
        return new LinkedHashSet<>(values.keySet());
    }

    public String getString(String path) {
        return getString(path, null);
    }

    public String getString(String path, String def) {
        Object value = get(path);
        return value == null || value instanceof ConfigurationSection ? def : value.toString();
    }

    public int getInt(String path, int def) {
        return get(path) instanceof Number number ? number.intValue() : def;
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean value ? value : def;
    }

    public List<String> getStringList(String path) {
        List<String> list = new ArrayList<>();
        if (get(path) instanceof List<?> values) {
            // Any non-null element becomes text here, while Bukkit keeps only strings and
            // primitive wrappers and skips maps or lists.
            for (Object value : values) if (value != null) list.add(value.toString());
        }
        return list;
    }

    /** A Location set here, or one read back from its world/x/y/z/yaw/pitch; its world is null when not loaded. */
    public Location getLocation(String path) {
        Object value = get(path);
        if (value instanceof Location location) return location;
        if (!(value instanceof ConfigurationSection saved)) return null;
        return new Location(World.named(saved.getString("world")), saved.number("x"), saved.number("y"),
                saved.number("z"), (float) saved.number("yaw"), (float) saved.number("pitch"));
    }

    private double number(String path) {
        return get(path) instanceof Number number ? number.doubleValue() : 0;
    }

    protected void putAll(Map<?, ?> tree) {
        tree.forEach((key, value) -> {
            if (value instanceof Map<?, ?> child) {
                ConfigurationSection section = new ConfigurationSection();
                section.putAll(child);
                values.put(String.valueOf(key), section);
            } else {
                values.put(String.valueOf(key), value);
            }
        });
    }

    protected Map<String, Object> toTree() {
        Map<String, Object> tree = new LinkedHashMap<>();
        values.forEach((key, value) -> {
            if (value instanceof ConfigurationSection section) value = section.toTree();
            if (value instanceof Location l) {
                // Saved as a plain map, unlike Bukkit, which writes a Location with a type marker
                // key so that it loads back as a Location.
                value = new LinkedHashMap<>(Map.of("world", l.getWorld() == null ? "" : l.getWorld().getName(),
                        "x", l.getX(), "y", l.getY(), "z", l.getZ(), "yaw", (double) l.getYaw(), "pitch", (double) l.getPitch()));
            }
            tree.put(key, value);
        });
        return tree;
    }

    /** Adds, at any depth, the keys that the defaults hold and this section lacks. */
    protected void addMissing(ConfigurationSection defaults) {
        defaults.values.forEach((key, value) -> {
            Object mine = values.get(key);
            if (value instanceof ConfigurationSection inner && (mine == null || mine instanceof ConfigurationSection)) {
                // Into an empty section this makes a deep copy.
                if (mine == null) values.put(key, mine = new ConfigurationSection());
                ((ConfigurationSection) mine).addMissing(inner);
            } else if (mine == null) {
                values.put(key, value);
            }
        });
    }
}
