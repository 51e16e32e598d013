/* Stand-in for the Paper API (org.bukkit.map.MapView): only the members this project calls. */
package org.bukkit.map;

import java.util.List;

public interface MapView {
    int getId();

    List<MapRenderer> getRenderers();

    void addRenderer(MapRenderer renderer);

    boolean removeRenderer(MapRenderer renderer);

    void setTrackingPosition(boolean tracking);

    void setUnlimitedTracking(boolean unlimited);

    void setLocked(boolean locked);
}
