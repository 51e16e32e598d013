/* Stand-in for Vystorm Core's task service: named task groups on the server scheduler. */
package Vystorm.vystorm_core.standin;

import Vystorm.vystorm_core.schedule.TaskGroup;
import java.util.ArrayList;
import java.util.List;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

public final class TaskService {
    public TaskGroup of(Plugin owner, String name) {
        return new Group(owner, new ArrayList<>());
    }

    private record Group(Plugin owner, List<BukkitTask> tasks) implements TaskGroup {
        @Override
        public BukkitTask timer(long delayTicks, long periodTicks, Runnable task) {
            return keep(owner.getServer().getScheduler().runTaskTimer(owner, task, delayTicks, periodTicks));
        }

        @Override
        public BukkitTask later(long delayTicks, Runnable task) {
            return keep(owner.getServer().getScheduler().runTaskLater(owner, task, delayTicks));
        }

        @Override
        public void close() {
            tasks.forEach(BukkitTask::cancel);
            tasks.clear();
        }

        private BukkitTask keep(BukkitTask task) {
            tasks.removeIf(BukkitTask::isCancelled);
            tasks.add(task);
            return task;
        }
    }
}
