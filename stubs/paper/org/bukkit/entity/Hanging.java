/* Stand-in for the Paper API (org.bukkit.entity.Hanging): only the members this project calls. */
package org.bukkit.entity;

import org.bukkit.block.BlockFace;

public interface Hanging extends Entity {
    /** The side the entity faces, away from its wall. */
    BlockFace getFacing();

    /** The side of the block the entity hangs on: the opposite of its facing. */
    BlockFace getAttachedFace();
}
