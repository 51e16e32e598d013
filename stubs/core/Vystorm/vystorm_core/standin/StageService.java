/* Stand-in for Vystorm Core's event stages: PROTECT, ACT and OBSERVE mapped onto Bukkit priorities. */
package Vystorm.vystorm_core.standin;

import Vystorm.vystorm_core._coreMethods.eventRegulator.EventStage;
import Vystorm.vystorm_core._coreMethods.eventRegulator.EventStages;
import java.util.function.Consumer;
import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;

public final class StageService implements EventStages {
    public StageService stages() {
        return this;
    }

    @Override
    public <E extends Event> void handle(Plugin owner, Class<E> type, EventStage stage, Consumer<? super E> handler) {
        handle(owner, type, stage, false, handler);
    }

    @Override
    public <E extends Event> void handle(Plugin owner, Class<E> type, EventStage stage, boolean includeCancelled,
            Consumer<? super E> handler) {
        EventPriority priority = switch (stage) {
            case PROTECT -> EventPriority.LOW;
            case ACT -> EventPriority.NORMAL;
            case OBSERVE -> EventPriority.MONITOR;
        };
        owner.getServer().getPluginManager().registerEvent(type, new Listener() {}, priority, (listener, event) -> {
            if (type.isInstance(event)) handler.accept(type.cast(event));
        }, owner, !includeCancelled);
    }
}
