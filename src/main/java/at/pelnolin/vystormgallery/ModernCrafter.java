/*
 * Cancels crafter output that PaintFeature rejects, and lives in a separate class that only
 * ModernHooks loads, when the event exists.
 */
package at.pelnolin.vystormgallery;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.CrafterCraftEvent;

/**
 * The crafter guard, in its own class because this event does not exist on older servers and a
 * listener class that names it cannot be loaded there; {@link ModernHooks} registers it by
 * reflection.
 *
 * <p>Deciding what must not be crafted lives in {@link PaintFeature#mayAutoCraft}.
 */
public final class ModernCrafter implements Listener {

    private final PaintFeature paint;

    public ModernCrafter(PaintFeature paint) {
        this.paint = paint;
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onCrafter(CrafterCraftEvent event) {
        // While the paint feature is off every craft passes; ignoreCancelled skips crafts that are
        // already cancelled.
        if (paint.on() && !paint.mayAutoCraft(event.getResult())) event.setCancelled(true);
    }
}
