/* Stand-in for the Paper API's crafting grids (org.bukkit.inventory.CraftingInventory): slot 0 is
 * the result, the other slots the matrix (9 for WORKBENCH, 4 for the player's CRAFTING grid). */
package standin.paper;

import java.util.Arrays;

import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

public class StubCraftingInventory extends StubInventory implements CraftingInventory {
    public StubCraftingInventory(InventoryHolder holder, InventoryType type) {
        super(holder, type, type.getDefaultSize(), null);
    }

    @Override
    public ItemStack getResult() {
        return getItem(0);
    }

    @Override
    public void setResult(ItemStack newResult) {
        setItem(0, newResult);
    }

    @Override
    public ItemStack[] getMatrix() {
        return Arrays.copyOfRange(slots, 1, slots.length);
    }

    @Override
    public void setMatrix(ItemStack[] contents) {
        for (int i = 1; i < slots.length; i++) setItem(i, i - 1 < contents.length ? contents[i - 1] : null);
    }
}
