/* Stand-in for Vystorm Core's AreaFlag (Vystorm.vystorm_core.region). */
package Vystorm.vystorm_core.region;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public interface AreaFlag {
    boolean allowed(Location at);

    boolean allowed(Player player, Location at);

    /** Like allowed, but tells the player when refused. */
    boolean allowedOrTell(Player player, Location at);

    enum Kind { WORLD, PLAYER }
}
