/* Stand-in for the Paper API (org.bukkit.inventory.ItemStack): type, amount, a copied meta
 * (standin.paper.StubItemMeta) and the data components set through setData. */
package org.bukkit.inventory;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import io.papermc.paper.datacomponent.DataComponentType;
import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

import standin.paper.StubItemMeta;

public class ItemStack implements Cloneable {
    private Material type;
    private int amount;
    private StubItemMeta meta;
    private Map<DataComponentType, Object> data = new HashMap<>();

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public void setType(Material type) {
        this.type = type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    /**
     * Always 64 in this stub, whereas Paper gives the material's own limit, such as 16 or 1 for
     * some items.
     */
    public int getMaxStackSize() {
        return 64;
    }

    public boolean hasItemMeta() {
        return meta != null;
    }

    /** A copy of the meta (a fresh one when none is set); null for air. */
    public ItemMeta getItemMeta() {
        if (type.isAir()) return null;
        return meta == null ? StubItemMeta.forType(type) : meta.clone();
    }

    /**
     * Always returns true and stores any meta, whereas Bukkit returns false when the meta does not
     * suit the item's type.
     */
    public boolean setItemMeta(ItemMeta itemMeta) {
        meta = itemMeta == null ? null : (StubItemMeta) itemMeta.clone();
        return true;
    }

    public <T> void setData(DataComponentType.Valued<T> component, T value) {
        data.put(component, value);
    }

    @SuppressWarnings("unchecked")
    public <T> T getData(DataComponentType.Valued<T> component) {
        return (T) data.get(component);
    }

    public boolean isSimilar(ItemStack other) {
        return other != null && other.type == type && Objects.equals(meta, other.meta) && data.equals(other.data);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemStack other && other.amount == amount && isSimilar(other);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, amount, meta);
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            copy.meta = meta == null ? null : meta.clone();
            copy.data = new HashMap<>(data);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public String toString() {
        return "ItemStack{" + type + " x " + amount + (meta == null ? "" : ", " + meta) + "}";
    }
}
