/* Stand-in for the Paper API (org.bukkit.event.Event): only the members this project calls. */
package org.bukkit.event;

public abstract class Event {
    public abstract HandlerList getHandlers();

    public String getEventName() {
        return getClass().getSimpleName();
    }

    public enum Result { DENY, DEFAULT, ALLOW }
}
