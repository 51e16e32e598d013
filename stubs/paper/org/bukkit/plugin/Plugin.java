/* Stand-in for the Paper API (org.bukkit.plugin.Plugin): only the members this project and the
 * stand-ins call. */
package org.bukkit.plugin;

import java.io.File;
import java.io.InputStream;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;

public interface Plugin {
    String getName();

    Server getServer();

    Logger getLogger();

    File getDataFolder();

    FileConfiguration getConfig();

    void saveDefaultConfig();

    void saveResource(String resourcePath, boolean replace);

    InputStream getResource(String filename);

    void reloadConfig();

    boolean isEnabled();

    void onLoad();

    void onEnable();

    void onDisable();
}
