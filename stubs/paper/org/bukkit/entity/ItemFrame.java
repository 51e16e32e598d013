/* Stand-in for the Paper API (org.bukkit.entity.ItemFrame): only the members this project and its tests call. */
package org.bukkit.entity;

import org.bukkit.Rotation;
import org.bukkit.inventory.ItemStack;

public interface ItemFrame extends Hanging {
    ItemStack getItem();

    void setItem(ItemStack item);

    boolean isFixed();

    void setFixed(boolean fixed);

    boolean isVisible();

    void setVisible(boolean visible);

    Rotation getRotation();

    void setRotation(Rotation rotation);
}
