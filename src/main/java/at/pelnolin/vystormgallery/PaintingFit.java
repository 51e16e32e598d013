/*
 * Finds which variant sizes a hanging painting could switch to without moving. fitting groups the
 * candidates by size and calls fits once for each distinct size. fits builds the prospective box
 * with footprint, then requires every block cell in it to be loaded, within world height, backed
 * by a supporting block and free of colliding block shapes. Last, it requires that no other
 * hanging entity lies in the box.
 */
package at.pelnolin.vystormgallery;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Hanging;
import org.bukkit.entity.Painting;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

/**
 * Whether a painting would still fit where it hangs if its variant changed to another size.
 */
final class PaintingFit {

    /** A variant's size: all that decides whether it fits. */
    private record Size(int width, int height) {
    }

    /**
     * The candidates whose size fits where the painting hangs. The current size always fits, and each
     * size is checked only once.
     */
    static List<Cycle.Variant> fitting(Painting painting, List<Cycle.Variant> candidates) {
        // Seeding the map with the current size means that size is never checked against the
        // world.
        Cycle.Variant current = GalleryPlugin.variant(painting.getArt());
        Map<Size, Boolean> fits = new HashMap<>();
        fits.put(new Size(current.width(), current.height()), true);
        // computeIfAbsent caches one result per size, so candidates of the same size share one
        // world check; filter keeps the candidates' order.
        return candidates.stream().filter(v -> fits.computeIfAbsent(new Size(v.width(), v.height()), size -> fits(painting, current, size))).toList();
    }

    private static boolean fits(Painting painting, Cycle.Variant current, Size size) {
        World world = painting.getWorld();
        BlockFace back = painting.getAttachedFace();
        // The footprint the new size would have, derived from the entity's current bounding box.
        BoundingBox box = footprint(painting.getBoundingBox(), back, current.width(), current.height(), size.width, size.height);
        // Starting at the floor of the minimum and running while below the maximum visits every
        // block the box touches: a box from x 10.0 to 12.0 visits 10 and 11.
        for (int x = (int) Math.floor(box.getMinX()); x < box.getMaxX(); x++) {
            // Both the cell's chunk and the chunk of the block behind it (x + modX, z + modZ) must
            // be loaded, because the block behind may sit in a neighbouring chunk.
            for (int z = (int) Math.floor(box.getMinZ()); z < box.getMaxZ(); z++) {
                // A cell over an unloaded chunk cannot be judged, so it does not fit.
                if (!world.isChunkLoaded(x >> 4, z >> 4) || !world.isChunkLoaded(x + back.getModX() >> 4, z + back.getModZ() >> 4)) {
                    return false;
                }
                for (int y = (int) Math.floor(box.getMinY()); y < box.getMaxY(); y++) {
                    // A footprint below the world's minimum height or at or above its maximum does
                    // not fit.
                    if (y < world.getMinHeight() || y >= world.getMaxHeight()) {
                        return false;
                    }
                    // Collision shapes are in block-local coordinates, so the box is shifted by
                    // −x, −y, −z before the overlap test.
                    Block front = world.getBlockAt(x, y, z);
                    // getRelative(back) is the block on the wall side of the cell.
                    Block support = front.getRelative(back);
                    // Every cell needs a supporting block behind it, and the block in the cell must not
                    // collide with the footprint.
                    if (!supports(support) || front.getCollisionShape().overlaps(box.clone().shift(-x, -y, -z))) {
                        return false;
                    }
                }
            }
        }
        // Only other hanging entities block the footprint.
        return world.getNearbyEntities(box, e -> e instanceof Hanging && !e.equals(painting)).isEmpty();
    }

    private static boolean supports(Block block) {
        Material type = block.getType();
        // Repeaters and comparators hold a hanging entity although they are not solid.
        if (type == Material.REPEATER || type == Material.COMPARATOR) {
            return true;
        }
        try {
            // Block.isSolid may be missing on older server APIs; the resulting LinkageError falls
            // back to the material's isSolid.
            return block.isSolid();
        } catch (LinkageError older) {
            return type.isSolid();
        }
    }

    /**
     * The bounding box resized to the new size, with its centre shifted along and up the wall so that
     * odd and even sizes line up with the blocks.
     */
    static BoundingBox footprint(BoundingBox old, BlockFace back, int oldWidth, int oldHeight, int width, int height) {
        // along is ±0.5 when the width changes parity and 0 otherwise: going from 1 to 2 wide
        // gives (1 − 0) × 0.5 = 0.5.
        double along = ((oldWidth & 1) - (width & 1)) * 0.5;
        // The along-wall axis is (−modZ, 0, modX). With back NORTH (0, 0, −1) the centre moves
        // +0.5 in x, so a box spanning x 10.0–11.0 becomes 2 wide from 10.0 to 12.0, while its z
        // thickness stays; a change in height parity shifts y the same way.
        Vector center = old.getCenter().add(new Vector(-back.getModZ() * along, ((oldHeight & 1) - (height & 1)) * 0.5, back.getModX() * along));
        // The extent across the wall is kept from the old box; only the extent along and up the wall changes.
        return BoundingBox.of(center, back.getModX() == 0 ? width * 0.5 : old.getWidthX() * 0.5, height * 0.5, back.getModZ() == 0 ? width * 0.5 : old.getWidthZ() * 0.5);
    }
}
