/* Stand-in for the Paper API (org.bukkit.event.EventException). */
package org.bukkit.event;

public class EventException extends Exception {
    public EventException(Throwable throwable) {
        super(throwable);
    }
}
