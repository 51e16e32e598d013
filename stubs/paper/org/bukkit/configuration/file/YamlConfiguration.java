/* Stand-in for the Paper API (org.bukkit.configuration.file.YamlConfiguration) on snakeyaml: nested
 * maps become sections; a parse error becomes an InvalidConfigurationException carrying snakeyaml's
 * message (with its "line N, column M" mark). */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.NoSuchFileException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.MemorySection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.representer.Representer;

/**
 * Turns YAML text into nested sections and back through snakeyaml's safe constructor, wrapping
 * parse errors in InvalidConfigurationException. Comments in loaded text are dropped and never
 * written back, unlike Paper, which keeps them by default. loadConfiguration logs any failure and
 * returns an empty configuration.
 */
public class YamlConfiguration extends FileConfiguration {
    private final YamlConfigurationOptions options = new YamlConfigurationOptions();

    public YamlConfigurationOptions options() {
        return options;
    }

    private static Yaml yaml() {
        LoaderOptions load = new LoaderOptions();
        load.setMaxAliasesForCollections(Integer.MAX_VALUE);
        load.setCodePointLimit(Integer.MAX_VALUE);
        DumperOptions dump = new DumperOptions();
        dump.setIndent(2);
        dump.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dump.setSplitLines(false);
        return new Yaml(new SafeConstructor(load), new Representer(dump), dump, load);
    }

    @Override
    public String saveToString() {
        StringBuilder out = new StringBuilder();
        for (String line : options.getHeader()) out.append(line.isEmpty() ? "\n" : "# " + line + "\n");
        if (!out.isEmpty()) out.append('\n');
        String body = yaml().dump(plain(this));
        return out + (body.equals("{}\n") ? "" : body);
    }

    private static Map<String, Object> plain(MemorySection section) {
        Map<String, Object> values = new LinkedHashMap<>();
        section.getValues(false).forEach((k, v) -> values.put(k, v instanceof MemorySection s ? plain(s) : v));
        return values;
    }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        Object input;
        try {
            input = yaml().load(contents);
        } catch (YAMLException e) {
            throw new InvalidConfigurationException(e.getMessage(), e);
        }
        if (input != null && !(input instanceof Map)) throw new InvalidConfigurationException("Top level is not a Map.");
        map.clear();
        if (input != null) fill(this, (Map<?, ?>) input);
    }

    private static void fill(MemorySection section, Map<?, ?> input) {
        input.forEach((k, v) -> {
            if (v instanceof Map<?, ?> child) fill((MemorySection) section.createSection(String.valueOf(k)), child);
            else section.set(String.valueOf(k), v);
        });
    }

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (FileNotFoundException | NoSuchFileException ignored) {
            // a missing file is an empty configuration
        } catch (IOException | InvalidConfigurationException e) {
            Logger.getLogger("Bukkit").log(Level.SEVERE, "Cannot load " + file, e);
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (IOException | InvalidConfigurationException e) {
            Logger.getLogger("Bukkit").log(Level.SEVERE, "Cannot load configuration from stream", e);
        }
        return config;
    }
}
