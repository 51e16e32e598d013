/* Stand-in for a Paper server block: a position in a StubWorld whose type the world decides. */
package standin.paper;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.VoxelShape;

public record StubBlock(StubWorld world, int x, int y, int z) implements Block {
    private static final BoundingBox CUBE = new BoundingBox(0, 0, 0, 1, 1, 1);

    @Override
    public Material getType() {
        return world.typeAt(x, y, z);
    }

    @Override
    public boolean isSolid() {
        return getType().isSolid();
    }

    @Override
    public Block getRelative(BlockFace face) {
        return new StubBlock(world, x + face.getModX(), y + face.getModY(), z + face.getModZ());
    }

    /**
     * Every solid material counts as a full cube and every other material as empty. Paper uses the
     * block's real shape, so a slab or stair overlaps a different box there.
     */
    @Override
    public VoxelShape getCollisionShape() {
        boolean full = isSolid();
        return box -> full && CUBE.overlaps(box);
    }
}
