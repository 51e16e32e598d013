/* Stand-in for a Paper server entity: the state shared by the stand-in's players, paintings and item frames. */
package standin.paper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.entity.Entity;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.util.BoundingBox;

public abstract class StubEntity implements Entity {
    private final UUID id;
    private final PersistentDataContainer data = new StubDataContainer();
    StubWorld world;
    boolean valid = true;

    protected StubEntity(StubWorld world, UUID id) {
        this.world = world;
        this.id = id;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    /**
     * Validity is only this flag, which code in this package sets. Paper instead checks whether
     * the entity is alive and in a loaded chunk.
     */
    @Override
    public boolean isValid() {
        return valid;
    }

    @Override
    public StubWorld getWorld() {
        return world;
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    @Override
    public List<Entity> getNearbyEntities(double x, double y, double z) {
        BoundingBox b = getBoundingBox();
        BoundingBox area = new BoundingBox(b.getMinX() - x, b.getMinY() - y, b.getMinZ() - z, b.getMaxX() + x, b.getMaxY() + y, b.getMaxZ() + z);
        return new ArrayList<>(world.getNearbyEntities(area, e -> e != this));
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + id + "]";
    }
}
