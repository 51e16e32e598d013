/* Stand-in for a Paper server hanging entity: a box flat against the block behind its anchor block. */
package standin.paper;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Hanging;
import org.bukkit.util.BoundingBox;

public abstract class StubHanging extends StubEntity implements Hanging {
    private static final double HALF_THICK = 1 / 32.0;
    private final BlockFace facing;
    private int ax;
    private int ay;
    private int az;

    protected StubHanging(StubWorld world, Location at, BlockFace facing) {
        super(world, UUID.randomUUID());
        this.facing = facing;
        anchor(at);
    }

    private void anchor(Location at) {
        ax = at.getBlockX();
        ay = at.getBlockY();
        az = at.getBlockZ();
    }

    /** Size in blocks along the wall and up it. */
    abstract int width();

    abstract int height();

    /** How much smaller than its block size the entity is on each side. */
    abstract double inset();

    @Override
    public BlockFace getFacing() {
        return facing;
    }

    @Override
    public BlockFace getAttachedFace() {
        return facing.getOppositeFace();
    }

    /**
     * Centred in the anchor block, pushed flat against the wall; an even size moves the centre half a
     * block along (-modZ, 0, modX) of the back face, or up, as PaintingFit expects.
     */
    @Override
    public BoundingBox getBoundingBox() {
        BlockFace back = getAttachedFace();
        double along = width() % 2 == 0 ? 0.5 : 0;
        double up = back.getModY() == 0 && height() % 2 == 0 ? 0.5 : 0;
        double w = width() / 2.0 - inset();
        double h = height() / 2.0 - inset();
        double push = 0.5 - HALF_THICK;
        return BoundingBox.of(new org.bukkit.util.Vector(
                ax + 0.5 + back.getModX() * push - back.getModZ() * along,
                ay + 0.5 + back.getModY() * push + up,
                az + 0.5 + back.getModZ() * push + back.getModX() * along),
            back.getModX() != 0 ? HALF_THICK : w, back.getModY() != 0 ? HALF_THICK : h, back.getModZ() != 0 ? HALF_THICK : w);
    }

    @Override
    public Location getLocation() {
        org.bukkit.util.Vector c = getBoundingBox().getCenter();
        float yaw = switch (facing) {
            case SOUTH -> 0;
            case WEST -> 90;
            case NORTH -> 180;
            case EAST -> 270;
            default -> 0;
        };
        return new Location(world, c.getX(), c.getY(), c.getZ(), yaw, 0);
    }

    @Override
    public boolean teleport(Location to) {
        world.move(this, (StubWorld) to.getWorld());
        anchor(to);
        return true;
    }

    /** Whether the stand-in's wall behind this entity covers the block: 8 blocks around the anchor, one layer behind it. */
    boolean wallAt(int x, int y, int z) {
        BlockFace back = getAttachedFace();
        return near(x, ax, back.getModX()) && near(y, ay, back.getModY()) && near(z, az, back.getModZ());
    }

    private static boolean near(int c, int anchor, int mod) {
        return mod != 0 ? c == anchor + mod : Math.abs(c - anchor) <= 8;
    }
}
