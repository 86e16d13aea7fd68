// Stand-in for the Bukkit server API: only the members that Checkip and the example host call.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.bukkit.configuration.Configuration;
import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.Yaml;

/**
 * A YAML document parsed by SnakeYAML; a nested map is a section of its own.
 */
public class YamlConfiguration implements Configuration {
    private final Map<?, ?> values;

    private YamlConfiguration(Map<?, ?> values) {
        this.values = values;
    }

    /**
     * A missing, unreadable or malformed file throws here; Bukkit returns an empty configuration
     * instead.
     */
    public static YamlConfiguration loadConfiguration(File file) {
        try (InputStream in = new FileInputStream(file)) {
            return loadConfiguration(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static YamlConfiguration loadConfiguration(InputStream in) {
        Object root = new Yaml().load(in);
        return new YamlConfiguration(root instanceof Map ? (Map<?, ?>) root : Map.of());
    }

    @Override
    public Object get(String path) {
        Object value = this.values;
        for (String key : path.split("\\.")) {
            if (!(value instanceof Map))
                return null;
            value = ((Map<?, ?>) value).get(key);
        }
        return value;
    }

    @Override
    public String getString(String path) {
        Object value = this.get(path);
        return value != null ? value.toString() : null;
    }

    @Override
    public boolean getBoolean(String path) {
        return Boolean.TRUE.equals(this.get(path));
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        Object value = this.get(path);
        return value instanceof Map ? new YamlConfiguration((Map<?, ?>) value) : null;
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<String>();
        for (Map.Entry<?, ?> entry : this.values.entrySet()) {
            String key = String.valueOf(entry.getKey());
            keys.add(key);
            if (deep && entry.getValue() instanceof Map) {
                for (String nested : new YamlConfiguration((Map<?, ?>) entry.getValue()).getKeys(true))
                    keys.add(key + "." + nested);
            }
        }
        return keys;
    }
}
