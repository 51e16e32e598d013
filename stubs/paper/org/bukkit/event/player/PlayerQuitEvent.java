/* Stand-in for the Paper API (org.bukkit.event.player.PlayerQuitEvent). */
package org.bukkit.event.player;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public class PlayerQuitEvent extends PlayerEvent {
    private static final HandlerList HANDLERS = new HandlerList();
    private Component quitMessage;
    private final QuitReason reason;

    public PlayerQuitEvent(Player who, Component quitMessage, QuitReason reason) {
        super(who);
        this.quitMessage = quitMessage;
        this.reason = reason;
    }

    public Component quitMessage() {
        return quitMessage;
    }

    public void quitMessage(Component message) {
        quitMessage = message;
    }

    public QuitReason getReason() {
        return reason;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    public enum QuitReason { DISCONNECTED, KICKED, TIMED_OUT, ERRONEOUS_STATE }
}
