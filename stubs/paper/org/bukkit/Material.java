/* Stand-in for the Paper API (org.bukkit.Material): the constants this project names, plus STONE for the stand-in's walls. */
package org.bukkit;

public enum Material {
    AIR, STONE, ARROW, BARRIER, BOOK, BRUSH, BUCKET, CLOCK, COMPARATOR, COMPASS, EMERALD, ENDER_EYE, ENDER_PEARL,
    FEATHER, FILLED_MAP, GLASS_PANE, GRAY_DYE, IRON_BARS, ITEM_FRAME, LEATHER_HORSE_ARMOR, LEVER,
    LIGHT_BLUE_STAINED_GLASS_PANE, LIME_DYE, MAP, MILK_BUCKET, NAME_TAG, PAINTING, PAPER, RECOVERY_COMPASS,
    REDSTONE, REDSTONE_TORCH, RED_BANNER, REPEATER, SPECTRAL_ARROW, SPONGE, SPYGLASS, STRING, TNT,
    TRIPWIRE_HOOK, WATER_BUCKET, WRITABLE_BOOK;

    public boolean isAir() {
        return this == AIR;
    }

    public boolean isSolid() {
        return switch (this) {
            case STONE, BARRIER, GLASS_PANE, IRON_BARS, LIGHT_BLUE_STAINED_GLASS_PANE, SPONGE, TNT -> true;
            default -> false;
        };
    }
}
