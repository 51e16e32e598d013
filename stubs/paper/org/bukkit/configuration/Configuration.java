/* Stand-in for the Paper API (org.bukkit.configuration.Configuration): a root section with defaults. */
package org.bukkit.configuration;

public interface Configuration extends ConfigurationSection {
    void setDefaults(Configuration defaults);

    Configuration getDefaults();
}
