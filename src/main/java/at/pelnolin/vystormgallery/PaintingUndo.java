/*
 * Keeps one undo step per player, keyed by player UUID, holding the painting's UUID and the motifs
 * before and after that player's last change. remember replaces the player's step and first
 * removes every step on the same painting, so at most one player can undo a given painting.
 * restore applies a step only if the painting still shows the recorded "after" motif and passes
 * the lock, interaction and offer checks; it then removes the step so it cannot be used twice.
 */
package at.pelnolin.vystormgallery;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Art;
import org.bukkit.GameMode;
import org.bukkit.entity.Painting;
import org.bukkit.entity.Player;

/* Remembers the last motif change of every player and offers exactly this change as a
 * way back. One step per player. */

final class PaintingUndo {

    /**
     * The painting is stored by UUID, so a step outlives the entity object and is checked again
     * against the live painting in restore.
     */
    private record Change(UUID painting, Art before, Art after) {
    }

    /**
     * A HashMap with no synchronisation: each player holds at most one step, and a new one
     * replaces the old.
     */
    private final Map<UUID, Change> changes = new HashMap<>();

    /** Records a step; a change to the same art records nothing. */
    void remember(Player player, Painting painting, Art before, Art after) {
        if (before.equals(after)) {
            return;
        }
        // Any older step on this painting, from any player, is no longer valid.
        invalidate(painting);
        // Storing under the player's UUID also replaces that player's earlier step on any other
        // painting.
        changes.put(player.getUniqueId(), new Change(painting.getUniqueId(), before, after));
    }

    /** Drops every remembered step for this painting. */
    void invalidate(Painting painting) {
        // Scans every stored step, so the cost grows with the number of players holding a step.
        changes.values().removeIf(change -> change.painting().equals(painting.getUniqueId()));
    }

    void forget(UUID player) {
        changes.remove(player);
    }

    void clear() {
        changes.clear();
    }

    /** Puts the last motif back onto the clicked painting, if the step belongs to exactly this
     *   painting and its current state is unchanged. */
    boolean restore(GalleryPlugin plugin, Player player, Painting painting) {
        if (!player.hasPermission("vystormgallery.use") || player.getGameMode() == GameMode.SPECTATOR) {
            plugin.lang().send(player, "denied");
            return false;
        }
        Change change = changes.get(player.getUniqueId());
        // The step has to belong to this painting, and its current motif has to equal the recorded
        // "after"; if anyone changed the motif since, the step is treated as empty.
        if (change == null || !painting.isValid()
                || !change.painting().equals(painting.getUniqueId())
                || !change.after().equals(painting.getArt())) {
            plugin.lang().send(player, "undo-empty");
            return false;
        }
        // check sends the "locked-by" message itself, so this branch adds none.
        if (!plugin.lock().check(player, painting)) {
            return false;
        }
        if (!plugin.mayInteract(player, painting)) {
            plugin.lang().send(player, "denied");
            return false;
        }
        // The old motif must still be offered for this painting.
        if (!plugin.offered(painting, change.before())) {
            plugin.lang().send(player, "undo-unavailable");
            return false;
        }
        // setArt with false does not force the change; a false result is reported as
        // "does-not-fit" and the step is kept.
        if (!painting.setArt(change.before(), false)) {
            plugin.lang().send(player, "does-not-fit", "art", GalleryPlugin.title(change.before()));
            return false;
        }
        // After a successful restore the step is removed, so undo never toggles back and forth.
        invalidate(painting);
        plugin.lang().send(player, "undo-restored", "art", GalleryPlugin.title(change.before()));
        return true;
    }
}
