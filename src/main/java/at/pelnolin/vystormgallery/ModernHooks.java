/*
 * Registers the crafter guard only on servers that have its event, loading the listener class by
 * name so this class never refers to it.
 */
package at.pelnolin.vystormgallery;

import Vystorm.vystorm_core.compat.ServerCompat;

import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;

/**
 * Registers listeners for events that do not exist on older servers, without naming them here.
 */
final class ModernHooks {

    private ModernHooks() {
    }

    /** Registers the crafter guard by reflection when the server has the crafter event. */
    static void crafter(Plugin plugin, PaintFeature paint) {
        // Without the event class, nothing is loaded and nothing is registered.
        if (!ServerCompat.hasClass("org.bukkit.event.block.CrafterCraftEvent")) return;
        try {
            // The class name and the constructor taking PaintFeature must match ModernCrafter.
            Listener listener = (Listener)
                    Class.forName("at.pelnolin.vystormgallery.ModernCrafter")
                            .getConstructor(PaintFeature.class)
                            .newInstance(paint);
            plugin.getServer().getPluginManager().registerEvents(listener, plugin);
        } catch (ReflectiveOperationException | LinkageError unavailable) {
            // Any failure here is only logged at fine level; the plugin runs on without the guard.
            plugin.getLogger().fine("Crafter guard not registered: " + unavailable);
        }
    }
}
