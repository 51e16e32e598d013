/* Stand-in for a Paper server painting: a motif on a wall that only changes to a size that fits unless forced. */
package standin.paper;

import org.bukkit.Art;
import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Hanging;
import org.bukkit.entity.Painting;
import org.bukkit.util.BoundingBox;

public final class StubPainting extends StubHanging implements Painting {
    private Art art;

    StubPainting(StubWorld world, Location at, BlockFace facing, Art art) {
        super(world, at, facing);
        this.art = art;
    }

    @Override
    public Art getArt() {
        return art;
    }

    @Override
    public boolean setArt(Art next, boolean force) {
        Art old = art;
        art = next;
        if (!force && !fits()) {
            art = old;
            return false;
        }
        return true;
    }

    /** Every cell of the box has a solid block behind it and nothing solid in it, and no other hanging entity overlaps. */
    private boolean fits() {
        BoundingBox box = getBoundingBox();
        BlockFace back = getAttachedFace();
        for (int x = (int) Math.floor(box.getMinX()); x < box.getMaxX(); x++) {
            for (int y = (int) Math.floor(box.getMinY()); y < box.getMaxY(); y++) {
                for (int z = (int) Math.floor(box.getMinZ()); z < box.getMaxZ(); z++) {
                    Block cell = world.getBlockAt(x, y, z);
                    if (y < world.getMinHeight() || y >= world.getMaxHeight() || !cell.getRelative(back).isSolid()
                        || cell.getCollisionShape().overlaps(box.clone().shift(-x, -y, -z))) {
                        return false;
                    }
                }
            }
        }
        return world.getNearbyEntities(box, e -> e instanceof Hanging && e != this).isEmpty();
    }

    @Override
    int width() {
        return art.getBlockWidth();
    }

    @Override
    int height() {
        return art.getBlockHeight();
    }

    @Override
    double inset() {
        return 0;
    }
}
