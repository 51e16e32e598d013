/* Stand-in for Vystorm Core's TaskGroup (Vystorm.vystorm_core.schedule): named sync tasks of a plugin. */
package Vystorm.vystorm_core.schedule;

import org.bukkit.scheduler.BukkitTask;

public interface TaskGroup {
    BukkitTask timer(long delayTicks, long periodTicks, Runnable task);

    BukkitTask later(long delayTicks, Runnable task);

    /** Cancels every task of the group. */
    void close();
}
