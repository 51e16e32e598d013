/* Stand-in for a Paper server world: entities by UUID, chunks that unload theirs, a stone wall behind every hanging entity, air elsewhere. */
package standin.paper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import org.bukkit.Art;
import org.bukkit.Bukkit;
import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Hanging;
import org.bukkit.event.hanging.HangingBreakEvent;
import org.bukkit.event.world.EntitiesLoadEvent;
import org.bukkit.event.world.EntitiesUnloadEvent;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

/**
 * Keeps entities by UUID in insertion order and answers block, ray-trace and nearby-entity queries
 * from them.
 */
public final class StubWorld implements World {
    private final String name;
    private final UUID uid;
    private final Map<UUID, StubEntity> entities = new LinkedHashMap<>();
    private final Set<List<Integer>> noWall = new HashSet<>();
    private final Map<List<Integer>, List<Entity>> unloaded = new HashMap<>();

    StubWorld(String name) {
        this.name = name;
        // The UID is derived from the name, so equal names give equal UIDs, unlike Bukkit, which
        // stores a world's UID with the world.
        this.uid = UUID.nameUUIDFromBytes(("world:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public StubPainting spawnPainting(Location at, BlockFace facing, Art art) {
        return add(new StubPainting(this, at, facing, art));
    }

    public StubItemFrame spawnItemFrame(Location at, BlockFace facing) {
        return add(new StubItemFrame(this, at, facing));
    }

    /** Removes the entity for good: it is no longer valid. */
    public void remove(Entity entity) {
        if (entities.remove(entity.getUniqueId()) instanceof StubEntity gone) {
            gone.valid = false;
        }
    }

    /** An explosion breaks the entity: it is removed unless HangingBreakEvent is cancelled. */
    public HangingBreakEvent explode(Hanging hanging) {
        HangingBreakEvent event = new HangingBreakEvent(hanging, HangingBreakEvent.RemoveCause.EXPLOSION);
        Bukkit.getPluginManager().callEvent(event);
        if (!event.isCancelled()) {
            remove(hanging);
        }
        return event;
    }

    /** Unloads the chunk: EntitiesUnloadEvent, then its entities but players leave the world until it loads again. */
    public void unloadChunk(int chunkX, int chunkZ) {
        if (!isChunkLoaded(chunkX, chunkZ)) {
            return;
        }
        List<Entity> leaving = entities.values().stream().filter(e -> !(e instanceof StubPlayer)
            && e.getLocation().getBlockX() >> 4 == chunkX && e.getLocation().getBlockZ() >> 4 == chunkZ).map(Entity.class::cast).toList();
        Bukkit.getPluginManager().callEvent(new EntitiesUnloadEvent(leaving));
        leaving.forEach(this::remove);
        unloaded.put(List.of(chunkX, chunkZ), leaving);
    }

    /** Loads an unloaded chunk again: its entities are back, then EntitiesLoadEvent. */
    public void loadChunk(int chunkX, int chunkZ) {
        List<Entity> back = unloaded.remove(List.of(chunkX, chunkZ));
        if (back != null) {
            back.forEach(e -> add((StubEntity) e));
            Bukkit.getPluginManager().callEvent(new EntitiesLoadEvent(back));
        }
    }

    /** Takes the block at x, y, z out of every wall: it stays air. */
    public void setNoWall(int x, int y, int z) {
        noWall.add(List.of(x, y, z));
    }

    <E extends StubEntity> E add(E entity) {
        entity.world = this;
        entity.valid = true;
        entities.put(entity.getUniqueId(), entity);
        return entity;
    }

    void move(StubEntity entity, StubWorld to) {
        if (to != this) {
            entities.remove(entity.getUniqueId());
            to.add(entity);
        }
    }

    StubEntity entity(UUID id) {
        return entities.get(id);
    }

    Material typeAt(int x, int y, int z) {
        if (noWall.contains(List.of(x, y, z))) {
            return Material.AIR;
        }
        for (StubEntity e : entities.values()) {
            if (e instanceof StubHanging h && h.wallAt(x, y, z)) {
                return Material.STONE;
            }
        }
        return Material.AIR;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUID() {
        return uid;
    }

    @Override
    public RayTraceResult rayTrace(Location start, Vector direction, double maxDistance, FluidCollisionMode fluidCollisionMode,
        boolean ignorePassableBlocks, double raySize, Predicate<? super Entity> filter) {
        // This stub ignores fluidCollisionMode and ignorePassableBlocks, and a wall hit carries no
        // block or face, unlike Bukkit, which honours both and reports them.
        Vector from = start.toVector();
        Vector step = direction.clone().normalize().multiply(0.01);
        double wall = maxDistance;
        Vector at = from.clone();
        for (double t = 0; t <= maxDistance; t += 0.01, at.add(step)) {
            if (typeAt((int) Math.floor(at.getX()), (int) Math.floor(at.getY()), (int) Math.floor(at.getZ())).isSolid()) {
                wall = t;
                break;
            }
        }
        RayTraceResult best = null;
        double nearest = Double.MAX_VALUE;
        for (StubEntity e : entities.values()) {
            if (filter != null && !filter.test(e)) {
                continue;
            }
            RayTraceResult hit = e.getBoundingBox().expand(raySize).rayTrace(from, direction, maxDistance);
            double d = hit == null ? 0 : hit.getHitPosition().distance(from);
            if (hit != null && d < nearest && d <= wall) {
                nearest = d;
                best = new RayTraceResult(hit.getHitPosition(), e);
            }
        }
        return best != null || wall == maxDistance ? best : new RayTraceResult(from.add(step.normalize().multiply(wall)), null);
    }

    @Override
    public boolean isChunkLoaded(int chunkX, int chunkZ) {
        // Any chunk counts as loaded unless unloadChunk took it out, unlike a server, where chunks
        // never loaded are not loaded.
        return !unloaded.containsKey(List.of(chunkX, chunkZ));
    }

    @Override
    public int getMinHeight() {
        // The height range is fixed here; in Bukkit it follows the world's dimension.
        return -64;
    }

    @Override
    public int getMaxHeight() {
        return 320;
    }

    @Override
    public Block getBlockAt(int x, int y, int z) {
        return new StubBlock(this, x, y, z);
    }

    @Override
    public Collection<Entity> getNearbyEntities(BoundingBox box, Predicate<? super Entity> filter) {
        List<Entity> found = new ArrayList<>();
        for (StubEntity e : entities.values()) {
            if (e.getBoundingBox().overlaps(box) && (filter == null || filter.test(e))) {
                found.add(e);
            }
        }
        return found;
    }

    @Override
    public <T extends Entity> Collection<T> getEntitiesByClass(Class<T> type) {
        return entities.values().stream().filter(type::isInstance).map(type::cast).toList();
    }

    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        double range = 16 * Math.max(volume, 1);
        for (StubEntity e : List.copyOf(entities.values())) {
            if (e instanceof StubPlayer p && p.getLocation().distanceSquared(location) <= range * range) {
                p.playSound(location, sound, volume, pitch);
            }
        }
    }

    @Override
    public String toString() {
        return "StubWorld[" + name + "]";
    }
}
