/* Stand-in for the Paper API's inventories (org.bukkit.inventory.Inventory): a fixed number of
 * slots, its holder, type, title and the live list of viewers. */
package standin.paper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

public class StubInventory implements Inventory {
    protected final ItemStack[] slots;
    private final InventoryHolder holder;
    private final InventoryType type;
    private final Component title;
    private final List<HumanEntity> viewers = new ArrayList<>();

    public StubInventory(InventoryHolder holder, InventoryType type, int size, Component title) {
        this.holder = holder;
        this.type = type;
        this.title = title;
        slots = new ItemStack[size];
    }

    public Component title() {
        return title;
    }

    @Override
    public int getSize() {
        return slots.length;
    }

    @Override
    public ItemStack getItem(int index) {
        return slots[index];
    }

    /**
     * The given stack itself is stored, not a copy as on Paper, so later changes to that stack
     * also change this slot.
     */
    @Override
    public void setItem(int index, ItemStack item) {
        slots[index] = item == null || item.getType().isAir() ? null : item;
    }

    /** The slots addItem fills, in order. */
    protected int storageSize() {
        return slots.length;
    }

    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            // A null element fails here with a NullPointerException, where Paper rejects it with
            // an IllegalArgumentException.
            int amount = items[i].getAmount();
            for (int s = 0; s < storageSize() && amount > 0; s++) {
                if (slots[s] != null && slots[s].isSimilar(items[i])) {
                    int moved = Math.min(amount, slots[s].getMaxStackSize() - slots[s].getAmount());
                    if (moved > 0) {
                        slots[s].setAmount(slots[s].getAmount() + moved);
                        amount -= moved;
                    }
                }
            }
            for (int s = 0; s < storageSize() && amount > 0; s++) {
                if (slots[s] == null) {
                    ItemStack placed = items[i].clone();
                    placed.setAmount(Math.min(amount, placed.getMaxStackSize()));
                    slots[s] = placed;
                    amount -= placed.getAmount();
                }
            }
            if (amount > 0) {
                ItemStack rest = items[i].clone();
                rest.setAmount(amount);
                left.put(i, rest);
            }
        }
        return left;
    }

    @Override
    public ItemStack[] getContents() {
        return slots.clone();
    }

    @Override
    public void clear() {
        java.util.Arrays.fill(slots, null);
    }

    @Override
    public List<HumanEntity> getViewers() {
        return viewers;
    }

    @Override
    public InventoryType getType() {
        return type;
    }

    @Override
    public InventoryHolder getHolder() {
        return holder;
    }
}
