/* Stand-in plumbing of Vystorm Core: core menu entries added by the panel service. */
package Vystorm.vystorm_core.standin;

import java.util.function.Consumer;
import java.util.function.Predicate;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class MenuEntries {
    private MenuEntries() {}

    public static void add(Plugin owner, String id, String titleRef, Material icon, Predicate<Player> visible,
            Consumer<Player> open, String descriptionRef) {
        CoreStandIn.core().gui().add(owner, id, titleRef, icon, visible, open, descriptionRef);
    }

    public static void remove(Plugin owner, String id) {
        CoreStandIn.core().gui().unregisterMenu(owner, id);
    }
}
