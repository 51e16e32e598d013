/* Stand-in for Vystorm Core's PlatformCompatInterface (Vystorm.vystorm_core.compat): only what VystormGallery calls. */
package Vystorm.vystorm_core.compat;

import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Consumer;
import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public interface PlatformCompatInterface {
    void sendActionBar(Player player, Component message);

    void sendMessage(Player player, Component message);

    Entity getEntity(World world, UUID id);

    void editMeta(ItemStack item, Consumer<ItemMeta> edit);

    List<Component> lore(ItemMeta meta);

    void lore(ItemMeta meta, List<Component> lore);

    void displayName(ItemMeta meta, Component name);

    Locale locale(Player player);

    Inventory createInventory(InventoryHolder holder, int size, Component title);

    Collection<Player> getNearbyPlayers(Location at, double radius);
}
