/* Stand-in for Vystorm Core's ConfigEditorInterface (Vystorm.vystorm_core._uiMethods.settings). */
package Vystorm.vystorm_core._uiMethods.settings;

import org.bukkit.plugin.Plugin;

public interface ConfigEditorInterface {
    void register(Plugin owner, String fileName, Runnable onChanged);

    void unregister(Plugin owner);

    /** Declares a boolean switch at that config path. */
    void feature(Plugin owner, String configPath, String labelRef, String descriptionRef);
}
