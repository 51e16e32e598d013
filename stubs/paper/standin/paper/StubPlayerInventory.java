/* Stand-in for the Paper API's player inventory (org.bukkit.inventory.PlayerInventory): 41 slots,
 * 0-8 hotbar, 9-35 storage, 36-39 boots to helmet, 40 off hand; the main hand is the held slot. */
package standin.paper;

import java.util.Arrays;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class StubPlayerInventory extends StubInventory implements PlayerInventory {
    private int held;

    public StubPlayerInventory(HumanEntity owner) {
        super(owner, InventoryType.PLAYER, 41, null);
    }

    @Override
    protected int storageSize() {
        return 36;
    }

    @Override
    public ItemStack[] getStorageContents() {
        return Arrays.copyOf(slots, 36);
    }

    private int index(EquipmentSlot slot) {
        return switch (slot) {
            case HAND -> held;
            case OFF_HAND -> 40;
            case FEET -> 36;
            case LEGS -> 37;
            case CHEST -> 38;
            case HEAD -> 39;
        };
    }

    @Override
    public ItemStack getItem(EquipmentSlot slot) {
        return getItem(index(slot));
    }

    @Override
    public void setItem(EquipmentSlot slot, ItemStack item) {
        setItem(index(slot), item);
    }

    /** The held item; an empty hand is AIR, as in Bukkit. */
    @Override
    public ItemStack getItemInMainHand() {
        ItemStack item = getItem(held);
        return item == null ? new ItemStack(org.bukkit.Material.AIR) : item;
    }

    @Override
    public void setItemInMainHand(ItemStack item) {
        setItem(held, item);
    }

    @Override
    public int getHeldItemSlot() {
        return held;
    }

    @Override
    public void setHeldItemSlot(int slot) {
        if (slot < 0 || slot > 8) throw new IllegalArgumentException("Slot is not between 0 and 8 inclusive");
        held = slot;
    }

    @Override
    public HumanEntity getHolder() {
        return (HumanEntity) super.getHolder();
    }
}
