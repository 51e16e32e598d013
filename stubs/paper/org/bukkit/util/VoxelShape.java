/* Stand-in for the Paper API (org.bukkit.util.VoxelShape): only the members this project calls. */
package org.bukkit.util;

public interface VoxelShape {
    /** Whether the shape, in block-local coordinates, overlaps the box. */
    boolean overlaps(BoundingBox box);
}
