/* Stand-in for Vystorm Core's compat layer: Paper calls made on the project's behalf. */
package Vystorm.vystorm_core.standin;

import Vystorm.vystorm_core.compat.CompatInterface;
import Vystorm.vystorm_core.compat.PlatformCompatInterface;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Consumer;
import net.kyori.adventure.text.Component;
import org.bukkit.Bukkit;
import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.util.RayTraceResult;

public final class CompatService implements CompatInterface, PlatformCompatInterface, CompatInterface.Inventories,
        CompatInterface.Gameplay {
    @Override
    public CompatService platform() {
        return this;
    }

    @Override
    public CompatService inventory() {
        return this;
    }

    @Override
    public CompatService gameplay() {
        return this;
    }

    @Override
    public void sendActionBar(Player player, Component message) {
        player.sendActionBar(message);
    }

    @Override
    public void sendMessage(Player player, Component message) {
        player.sendMessage(message);
    }

    @Override
    public Entity getEntity(World world, UUID id) {
        Entity entity = Bukkit.getServer().getEntity(id);
        return entity != null && entity.getWorld().equals(world) ? entity : null;
    }

    @Override
    public void editMeta(ItemStack item, Consumer<ItemMeta> edit) {
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return;
        edit.accept(meta);
        item.setItemMeta(meta);
    }

    @Override
    public List<Component> lore(ItemMeta meta) {
        return meta.lore();
    }

    @Override
    public void lore(ItemMeta meta, List<Component> lore) {
        meta.lore(lore);
    }

    @Override
    public void displayName(ItemMeta meta, Component name) {
        meta.displayName(name);
    }

    @Override
    public Locale locale(Player player) {
        return player.locale();
    }

    @Override
    public Inventory createInventory(InventoryHolder holder, int size, Component title) {
        return Bukkit.createInventory(holder, size, title);
    }

    @Override
    public Collection<Player> getNearbyPlayers(Location at, double radius) {
        return Bukkit.getOnlinePlayers().stream().filter(p -> p.getWorld().equals(at.getWorld())
            && p.getLocation().distanceSquared(at) <= radius * radius).map(p -> (Player) p).toList();
    }

    @Override
    public Inventory top(InventoryView view) {
        return view.getTopInventory();
    }

    @Override
    public Entity getTargetEntity(Player player, int maxDistance) {
        Location eye = player.getEyeLocation();
        RayTraceResult hit = player.getWorld().rayTrace(eye, eye.getDirection(), maxDistance,
            FluidCollisionMode.NEVER, true, 0, e -> !e.equals(player));
        return hit == null ? null : hit.getHitEntity();
    }
}
