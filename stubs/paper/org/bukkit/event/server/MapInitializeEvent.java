/* Stand-in for the Paper API (org.bukkit.event.server.MapInitializeEvent). */
package org.bukkit.event.server;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.map.MapView;

/**
 * In this stub the event extends Event directly, but in Paper it extends ServerEvent, so
 * instanceof checks differ.
 */
public class MapInitializeEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();
    private final MapView mapView;

    public MapInitializeEvent(MapView mapView) {
        this.mapView = mapView;
    }

    public MapView getMap() {
        return mapView;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
