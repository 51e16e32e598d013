/* Stand-in for the Paper API (org.bukkit.inventory.Inventory): only the members this project and
 * the stand-ins call. Implemented by standin.paper.StubInventory. */
package org.bukkit.inventory;

import java.util.HashMap;
import java.util.List;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;

public interface Inventory {
    int getSize();

    ItemStack getItem(int index);

    void setItem(int index, ItemStack item);

    HashMap<Integer, ItemStack> addItem(ItemStack... items);

    ItemStack[] getContents();

    void clear();

    /** The live list of players that have this inventory open. */
    List<HumanEntity> getViewers();

    InventoryType getType();

    InventoryHolder getHolder();
}
