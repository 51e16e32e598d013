/* Stand-in for the Paper API (org.bukkit.util.RayTraceResult): only the members this project calls. */
package org.bukkit.util;

import org.bukkit.entity.Entity;

public class RayTraceResult {
    private final Vector hitPosition;
    private final Entity hitEntity;

    public RayTraceResult(Vector hitPosition, Entity hitEntity) {
        this.hitPosition = hitPosition;
        this.hitEntity = hitEntity;
    }

    public Vector getHitPosition() {
        return hitPosition.clone();
    }

    public Entity getHitEntity() {
        return hitEntity;
    }
}
