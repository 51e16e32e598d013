/* Stand-in for the Paper API (org.bukkit.entity.Painting): only the members this project calls. */
package org.bukkit.entity;

import org.bukkit.Art;

public interface Painting extends Hanging {
    Art getArt();

    /** Changes the motif; false when it would not fit where the painting hangs, unless forced. */
    boolean setArt(Art art, boolean force);
}
