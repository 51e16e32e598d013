/* Stand-in for the Paper API (org.bukkit.entity.LivingEntity): only the members this project calls. */
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.projectiles.ProjectileSource;

public interface LivingEntity extends Entity, ProjectileSource {
    double getEyeHeight();

    Location getEyeLocation();
}
