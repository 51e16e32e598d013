/*
 * Extends the entity interact event so it can be fired to collect other listeners' verdict on
 * whether a player may interact with an entity. Up to HIGHEST priority, cancellations work as
 * usual; Sealer then calls seal, which stores the verdict and cancels the event for good. After
 * sealing, setCancelled only adds denials to the stored verdict, and allowed reads that verdict
 * instead of the live state.
 */
package at.pelnolin.vystormgallery;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.inventory.EquipmentSlot;

/** An interact event fired only to ask protection plugins whether the player may interact with
 *   the entity. {@link Sealer} records the verdict at HIGHEST and cancels the event, so the probe
 *   itself never takes effect. */
public final class ProtectionProbe extends PlayerInteractEntityEvent {

    /**
     * sealed turns on once in seal and never back off; denied is meaningful only while sealed is
     * true.
     */
    private boolean sealed;
    private boolean denied;

    public ProtectionProbe(Player who, Entity clicked) {
        this(who, clicked, EquipmentSlot.HAND);
    }

    ProtectionProbe(Player who, Entity clicked, EquipmentSlot hand) {
        super(who, clicked, hand);
    }

    /** Records the current verdict and cancels the event. Later cancellations can still
     *   add a denial, but nothing can lift the cancellation again. */
    void seal() {
        if (sealed) {
            return;
        }
        // The verdict is taken from the cancellation state left by every listener that ran before
        // sealing.
        this.denied = isCancelled();
        this.sealed = true;
        super.setCancelled(true);
    }

    @Override
    public void setCancelled(boolean cancel) {
        if (sealed) {
            // After sealing, a later cancel can still deny, but a setCancelled(false) cannot undo
            // an earlier denial or the forced cancellation.
            this.denied |= cancel;
            return;
        }
        super.setCancelled(cancel);
    }

    /** Whether the interaction was allowed: before sealing the live cancel state,
     *   afterwards the recorded verdict. */
    public boolean allowed() {
        // Before Sealer runs, this reflects the live cancel state, so a call made before the event
        // is fired sees it as allowed.
        return sealed ? !denied : !isCancelled();
    }

    /** Seals every probe at the highest priority. */
    public static final class Sealer implements Listener {
        @EventHandler(priority = EventPriority.HIGHEST)
        public void onProbe(PlayerInteractEntityEvent event) {
            if (event instanceof ProtectionProbe probe) {
                probe.seal();
            }
        }
    }
}
