/* Stand-in for the Paper API (org.bukkit.World): only the members this project calls. */
package org.bukkit;

import java.util.Collection;
import java.util.UUID;
import java.util.function.Predicate;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public interface World {
    String getName();

    UUID getUID();

    RayTraceResult rayTrace(Location start, Vector direction, double maxDistance, FluidCollisionMode fluidCollisionMode,
        boolean ignorePassableBlocks, double raySize, Predicate<? super Entity> filter);

    boolean isChunkLoaded(int chunkX, int chunkZ);

    int getMinHeight();

    int getMaxHeight();

    Block getBlockAt(int x, int y, int z);

    Collection<Entity> getNearbyEntities(BoundingBox box, Predicate<? super Entity> filter);

    <T extends Entity> Collection<T> getEntitiesByClass(Class<T> type);

    void playSound(Location location, Sound sound, float volume, float pitch);
}
