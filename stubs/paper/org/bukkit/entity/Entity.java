/* Stand-in for the Paper API (org.bukkit.entity.Entity): only the members this project calls. */
package org.bukkit.entity;

import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.persistence.PersistentDataHolder;
import org.bukkit.util.BoundingBox;

public interface Entity extends PersistentDataHolder {
    UUID getUniqueId();

    boolean isValid();

    Location getLocation();

    World getWorld();

    boolean teleport(Location location);

    /** A fresh copy of the entity's box. */
    BoundingBox getBoundingBox();

    List<Entity> getNearbyEntities(double x, double y, double z);
}
