/* Stand-in for the Paper API (org.bukkit.block.Block): only the members this project calls. */
package org.bukkit.block;

import org.bukkit.Material;
import org.bukkit.util.VoxelShape;

public interface Block {
    Material getType();

    boolean isSolid();

    Block getRelative(BlockFace face);

    VoxelShape getCollisionShape();
}
