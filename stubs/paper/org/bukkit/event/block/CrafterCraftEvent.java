/* Stand-in for the Paper API (org.bukkit.event.block.CrafterCraftEvent): the real constructor also
 * takes the CraftingRecipe, which this project never reads. */
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;

/**
 * Carries the crafter block and a replaceable result; the cancel flag and result are plain fields
 * read back by whoever fired it.
 */
public class CrafterCraftEvent extends Event implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Block block;
    private ItemStack result;
    private boolean cancelled;

    public CrafterCraftEvent(Block theBlock, ItemStack result) {
        block = theBlock;
        this.result = result;
    }

    public Block getBlock() {
        return block;
    }

    public ItemStack getResult() {
        return result;
    }

    public void setResult(ItemStack result) {
        this.result = result;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
