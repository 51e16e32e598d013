/* Stand-in for Vystorm Core's language service: one Lang per plugin, from its lang/en.yml. */
package Vystorm.vystorm_core.standin;

import java.util.HashMap;
import java.util.Map;
import org.bukkit.plugin.Plugin;

public final class LangService {
    private final Map<String, PluginLang> langs = new HashMap<>();

    public PluginLang register(Plugin plugin) {
        PluginLang lang = new PluginLang(plugin);
        langs.put(plugin.getName(), lang);
        return lang;
    }

    /** The plugin's Lang, registered now if it has none yet. */
    public PluginLang of(Plugin plugin) {
        PluginLang lang = langs.get(plugin.getName());
        return lang != null ? lang : register(plugin);
    }

    PluginLang of(String pluginName) {
        return langs.get(pluginName);
    }
}
