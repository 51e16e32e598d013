/*
 * Finds which painting a player's crosshair rests on by world ray traces from the eye that ignore
 * the player, pass through passable blocks and never stop at fluids. target tries an exact ray
 * first and, when that yields no entity, a ray widened by 1/16 block, so the thin edges of a
 * painting can still be hit. hits first rejects cheaply against the painting's slightly grown box,
 * then caps the reach and asks target whether the first painting hit is this one.
 */
package at.pelnolin.vystormgallery;

import java.util.UUID;

import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.entity.Painting;
import org.bukkit.entity.Player;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

/** Crosshair tests for paintings. */
final class PaintingSight {

    private PaintingSight() {
    }

    /** The painting in the crosshair, or {@code null} if another entity or nothing is hit. */
    static Painting target(Player player, Location eye, double max) {
        // A ray size of 0 tests the exact line; a block hit before any entity also leaves
        // getHitEntity null and leads to the widened retry.
        RayTraceResult direct = eye.getWorld().rayTrace(
            eye, eye.getDirection(), max,
            FluidCollisionMode.NEVER, true, 0, entity -> !entity.equals(player));
        if (direct != null && direct.getHitEntity() != null) {
            // When the exact ray hits some other entity first, the answer is null without a retry,
            // so an entity in front of the painting hides it.
            return direct.getHitEntity() instanceof Painting picture ? picture : null;
        }

        // Nothing hit exactly: retry with a ray widened by one pixel.
        RayTraceResult hit = eye.getWorld().rayTrace(
            eye, eye.getDirection(), max,
            FluidCollisionMode.NEVER, true, 0.0625, entity -> !entity.equals(player));
        return hit != null && hit.getHitEntity() instanceof Painting picture ? picture : null;
    }

    /** Whether the player looks at this painting within reach. */
    static boolean hits(Player player, Painting painting, double max) {
        Location eye = player.getEyeLocation();
        // The box grows by 1/16 block on every side, matching the widened ray in target.
        BoundingBox box = painting.getBoundingBox().expand(0.0625);
        Vector origin = eye.toVector();
        // Cheap pre-check against the slightly enlarged box before the world ray trace.
        if (!box.contains(origin) && box.rayTrace(origin, eye.getDirection(), max) == null) {
            return false;
        }
        Vector center = box.getCenter();
        // The eye-to-centre distance plus the centre-to-corner distance bounds every point of the
        // box; for example an eye 3 blocks from the centre and a corner 0.8 from it caps the ray
        // at 3.8 blocks, so paintings behind this one are out of reach.
        double tightest = origin.distance(center) + box.getMax().distance(center);
        return hits(player, eye, painting.getUniqueId(), Math.min(max, tightest));
    }

    /** Whether this exact painting is the one in the crosshair. */
    static boolean hits(Player player, Location eye, UUID id, double max) {
        Painting hit = target(player, eye, max);
        // Compared by UUID, so a hit on a different painting in front of this one counts as a
        // miss.
        return hit != null && hit.getUniqueId().equals(id);
    }
}
