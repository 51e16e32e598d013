/* Stand-in for the Paper API (org.bukkit.map.MapPalette): the stand-in has no colour table, so callers use their own. */
package org.bukkit.map;

public final class MapPalette {
    private MapPalette() {
    }

    public static java.awt.Color getColor(byte index) {
        throw new UnsupportedOperationException("The stand-in server has no map palette");
    }
}
