/* Stand-in for Vystorm Core's PlaceholderInterface (Vystorm.vystorm_core._advancedMethods.placeholderHandler). */
package Vystorm.vystorm_core._advancedMethods.placeholderHandler;

import java.util.Optional;
import org.bukkit.plugin.Plugin;

public interface PlaceholderInterface {
    /** Gets or creates the namespace. */
    PlaceholderNamespace register(Plugin owner, String namespace);

    Optional<PlaceholderNamespace> namespace(String name);
}
