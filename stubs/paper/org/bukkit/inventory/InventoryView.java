/* Stand-in for the Paper API (org.bukkit.inventory.InventoryView): a plain class holding the top
 * and bottom inventories, with Bukkit's raw-slot arithmetic. */
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.inventory.InventoryType.SlotType;

public class InventoryView {
    public static final int OUTSIDE = -999;
    private final Inventory top;
    private final Inventory bottom;
    private final HumanEntity player;

    public InventoryView(Inventory top, Inventory bottom, HumanEntity player) {
        this.top = top;
        this.bottom = bottom;
        this.player = player;
    }

    public Inventory getTopInventory() {
        return top;
    }

    public Inventory getBottomInventory() {
        return bottom;
    }

    public HumanEntity getPlayer() {
        return player;
    }

    public InventoryType getType() {
        return top.getType();
    }

    /**
     * The bottom part is fixed at 36 slots whatever the bottom inventory holds, while Bukkit
     * counts the top size plus the bottom inventory's size.
     */
    public int countSlots() {
        return top.getSize() + 36;
    }

    /** The inventory a raw slot belongs to, null outside the window. */
    public Inventory getInventory(int rawSlot) {
        if (rawSlot < 0 || rawSlot >= countSlots()) return null;
        return rawSlot < top.getSize() ? top : bottom;
    }

    /** A raw slot as the index in its own inventory. */
    public int convertSlot(int rawSlot) {
        int size = top.getSize();
        if (rawSlot < size) return rawSlot;
        int slot = rawSlot - size;
        if (getType() == InventoryType.CRAFTING) {
            if (slot < 4) return 39 - slot;
            if (slot > 39) return slot;
            slot -= 4;
        }
        return slot >= 27 ? slot - 27 : slot + 9;
    }

    /**
     * Only a CraftingInventory top gets RESULT and CRAFTING; every other top slot is CONTAINER,
     * unlike Bukkit, which also gives fuel and result types for furnace-like tops.
     */
    public SlotType getSlotType(int rawSlot) {
        if (getInventory(rawSlot) == null) return SlotType.OUTSIDE;
        if (rawSlot < top.getSize()) {
            return top instanceof CraftingInventory ? rawSlot == 0 ? SlotType.RESULT : SlotType.CRAFTING
                    : SlotType.CONTAINER;
        }
        int slot = convertSlot(rawSlot);
        return slot < 9 ? SlotType.QUICKBAR : slot < 36 ? SlotType.CONTAINER : SlotType.ARMOR;
    }

    public ItemStack getItem(int rawSlot) {
        Inventory inventory = getInventory(rawSlot);
        return inventory == null ? null : inventory.getItem(convertSlot(rawSlot));
    }

    public void setItem(int rawSlot, ItemStack item) {
        Inventory inventory = getInventory(rawSlot);
        if (inventory != null) inventory.setItem(convertSlot(rawSlot), item);
    }
}
