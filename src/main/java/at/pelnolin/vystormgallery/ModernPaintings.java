/*
 * Implements painting access on the Paper registry and data component API, so previews are
 * supported.
 */
package at.pelnolin.vystormgallery;

import io.papermc.paper.datacomponent.DataComponentTypes;
import io.papermc.paper.registry.RegistryAccess;
import io.papermc.paper.registry.RegistryKey;

import net.kyori.adventure.text.Component;

import org.bukkit.Art;
import org.bukkit.Registry;
import org.bukkit.inventory.ItemStack;

/** Painting access through the modern Paper registry and data component API, with previews. */
public final class ModernPaintings implements PaintingCompat.Access {

    @Override
    public Registry<Art> arts() {
        // Painting variants are read from Paper's registry access.
        return RegistryAccess.registryAccess()
                .getRegistry(RegistryKey.PAINTING_VARIANT);
    }

    @Override
    public int width(Art art) {
        return art.getBlockWidth();
    }

    @Override
    public int height(Art art) {
        return art.getBlockHeight();
    }

    @Override
    public Component title(Art art) {
        return art.title();
    }

    @SuppressWarnings("UnstableApiUsage")
    @Override
    public void preview(ItemStack item, Art art) {
        // Sets the painting variant data component on the item so it shows that painting.
        item.setData(DataComponentTypes.PAINTING_VARIANT, art);
    }

    @SuppressWarnings("UnstableApiUsage")
    @Override
    public String asset(Art art) {
        // Servers without assetId fall back to the default lookup.
        try {
            // The catch covers servers where assetId is absent, falling back to the interface's
            // default lookup.
            return art.assetId().asString();
        } catch (LinkageError older) {
            return PaintingCompat.Access.super.asset(art);
        }
    }

    @Override
    public boolean previews() {
        // Always true, because preview above sets the data component.
        return true;
    }
}
