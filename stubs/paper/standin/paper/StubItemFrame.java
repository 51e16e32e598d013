/* Stand-in for a Paper server item frame: item, fixed, visible, rotation and facing. */
package standin.paper;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Rotation;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.ItemFrame;
import org.bukkit.inventory.ItemStack;

public final class StubItemFrame extends StubHanging implements ItemFrame {
    private ItemStack item;
    private boolean fixed;
    private boolean visible = true;
    private Rotation rotation = Rotation.NONE;

    StubItemFrame(StubWorld world, Location at, BlockFace facing) {
        super(world, at, facing);
    }

    @Override
    public ItemStack getItem() {
        return item == null ? new ItemStack(Material.AIR) : item.clone();
    }

    @Override
    public void setItem(ItemStack item) {
        if (item == null || item.getType().isAir()) {
            this.item = null;
            return;
        }
        this.item = item.clone();
        this.item.setAmount(1);
    }

    @Override
    public boolean isFixed() {
        return fixed;
    }

    @Override
    public void setFixed(boolean fixed) {
        this.fixed = fixed;
    }

    @Override
    public boolean isVisible() {
        return visible;
    }

    @Override
    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    @Override
    public Rotation getRotation() {
        return rotation;
    }

    /**
     * Null is accepted and stored here, while Paper rejects a null rotation with an
     * IllegalArgumentException.
     */
    @Override
    public void setRotation(Rotation rotation) {
        this.rotation = rotation;
    }

    @Override
    int width() {
        return 1;
    }

    @Override
    int height() {
        return 1;
    }

    @Override
    double inset() {
        return 0.125;
    }
}
