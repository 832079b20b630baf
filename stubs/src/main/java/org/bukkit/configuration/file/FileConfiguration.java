/* Stand-in for the Bukkit 1.12 API: only what the plugins of this project call. */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/** A plugin's config.yml, read with snakeyaml; a value of the wrong kind gives the caller's default. */
public class FileConfiguration {
    private final Map<String, Object> values;

    private FileConfiguration(Map<String, Object> values) {
        this.values = values == null ? new HashMap<String, Object>() : values;
    }

    public static FileConfiguration load(File file) {
        try (InputStream in = Files.newInputStream(file.toPath())) {
            return new FileConfiguration(new Yaml().<Map<String, Object>>load(in));
        } catch (IOException e) {
            return new FileConfiguration(null);
        }
    }

    public String getString(String path, String def) {
        // Only top-level keys: a dotted path is not read into sections, unlike Bukkit.
        Object value = values.get(path);
        return value != null ? value.toString() : def;
    }

    public int getInt(String path, int def) {
        Object value = values.get(path);
        return value instanceof Number ? ((Number) value).intValue() : def;
    }

    public double getDouble(String path, double def) {
        Object value = values.get(path);
        return value instanceof Number ? ((Number) value).doubleValue() : def;
    }
}
