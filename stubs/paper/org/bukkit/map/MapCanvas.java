/* Stand-in for the Paper API (org.bukkit.map.MapCanvas): only the members this project calls. */
package org.bukkit.map;

public interface MapCanvas {
    void setPixel(int x, int y, byte color);
}
