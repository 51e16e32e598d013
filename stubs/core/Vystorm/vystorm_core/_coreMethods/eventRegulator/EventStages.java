/* Stand-in for Vystorm Core's EventStages (Vystorm.vystorm_core._coreMethods.eventRegulator): staged handlers. */
package Vystorm.vystorm_core._coreMethods.eventRegulator;

import java.util.function.Consumer;
import org.bukkit.event.Event;
import org.bukkit.plugin.Plugin;

public interface EventStages {
    /** Skips events that are already cancelled. */
    <E extends Event> void handle(Plugin owner, Class<E> type, EventStage stage, Consumer<? super E> handler);

    /** With includeCancelled true the handler also gets cancelled events. */
    <E extends Event> void handle(Plugin owner, Class<E> type, EventStage stage, boolean includeCancelled,
            Consumer<? super E> handler);
}
