/*
 * Checks the Core version before creating GalleryPlugin, and hands enable and disable over to it.
 * When Core is too old, the plugin disables itself and no GalleryPlugin is created; when Core is
 * absent, LiteMode runs instead.
 */
package at.pelnolin.vystormgallery;

import Vystorm.vystorm_core.CoreApi;

import org.bukkit.plugin.java.JavaPlugin;

/** Entry point that only starts the full plugin when a recent enough Core is present. */
public final class GalleryBootstrap extends JavaPlugin {
    static final String MIN_CORE = "0.66.0";
    private Object delegate;
    private Runnable disable;

    public Object fullPlugin() {
        return delegate;
    }

    public void onEnable() {
        boolean recent;
        try {
            recent = CoreApi.atLeast(MIN_CORE);
        } catch (NoClassDefFoundError absent) {
            // Without Core its classes are missing; LiteMode still changes paintings on its own.
            LiteMode lite = new LiteMode(this);
            lite.enable();
            delegate = lite;
            return;
        }
        if (!recent) {
            getLogger().severe("Vystorm Core " + MIN_CORE + " or newer is required; please update Core first.");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        GalleryPlugin full = new GalleryPlugin(this);
        delegate = full;
        disable = full::onDisable;
        full.onEnable();
    }

    public void onDisable() {
        delegate = null;
        // The disable callback is null when startup stopped at the version check.
        if (disable != null) disable.run();
        disable = null;
    }
}
