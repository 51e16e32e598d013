/* Stand-in for the Paper API (org.bukkit.inventory.meta.MapMeta). */
package org.bukkit.inventory.meta;

import org.bukkit.map.MapView;

public interface MapMeta extends ItemMeta {
    boolean hasMapId();

    int getMapId();

    MapView getMapView();

    void setMapView(MapView map);

    @Override
    MapMeta clone();
}
