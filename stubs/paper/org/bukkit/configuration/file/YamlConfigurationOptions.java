/* Stand-in for the Paper API (org.bukkit.configuration.file.YamlConfigurationOptions): the header only. */
package org.bukkit.configuration.file;

import java.util.List;

/**
 * Header lines kept as an unmodifiable copy; null gives none.
 */
public class YamlConfigurationOptions {
    private List<String> header = List.of();

    protected YamlConfigurationOptions() {
    }

    public List<String> getHeader() {
        return header;
    }

    public YamlConfigurationOptions setHeader(List<String> value) {
        header = value == null ? List.of() : List.copyOf(value);
        return this;
    }
}
