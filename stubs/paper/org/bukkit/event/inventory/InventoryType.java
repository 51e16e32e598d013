/* Stand-in for the Paper API (org.bukkit.event.inventory.InventoryType): the types the stand-in
 * server opens, with their real sizes. */
package org.bukkit.event.inventory;

public enum InventoryType {
    CHEST(27), DISPENSER(9), WORKBENCH(10), CRAFTING(5), PLAYER(41), CREATIVE(9), ENDER_CHEST(27), HOPPER(5),
    CARTOGRAPHY(3), CRAFTER(9);

    private final int size;

    InventoryType(int size) {
        this.size = size;
    }

    public int getDefaultSize() {
        return size;
    }

    public enum SlotType { RESULT, CRAFTING, ARMOR, CONTAINER, QUICKBAR, OUTSIDE, FUEL }
}
