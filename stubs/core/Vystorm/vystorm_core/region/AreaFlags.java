/* Stand-in for Vystorm Core's AreaFlags (Vystorm.vystorm_core.region): flags that area rules can refuse. */
package Vystorm.vystorm_core.region;

import org.bukkit.plugin.Plugin;

public interface AreaFlags {
    AreaFlag register(Plugin owner, String id, AreaFlag.Kind kind, String labelRef, String descriptionRef);
}
