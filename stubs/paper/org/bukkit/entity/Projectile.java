/* Stand-in for the Paper API (org.bukkit.entity.Projectile): only the members this project calls. */
package org.bukkit.entity;

import org.bukkit.projectiles.ProjectileSource;

public interface Projectile extends Entity {
    ProjectileSource getShooter();
}
