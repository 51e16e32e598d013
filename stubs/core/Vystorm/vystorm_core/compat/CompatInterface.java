/* Stand-in for Vystorm Core's CompatInterface (Vystorm.vystorm_core.compat): only what VystormGallery calls. */
package Vystorm.vystorm_core.compat;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

public interface CompatInterface {
    PlatformCompatInterface platform();

    Inventories inventory();

    Gameplay gameplay();

    interface Inventories {
        Inventory top(InventoryView view);
    }

    interface Gameplay {
        Entity getTargetEntity(Player player, int maxDistance);
    }
}
