/* Stand-in for the Paper scheduler (org.bukkit.scheduler.BukkitScheduler): nothing runs until
 * tick(); a task scheduled with delay 0 or 1 runs on the next tick, as in Bukkit. */
package standin.paper;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public final class StubScheduler implements BukkitScheduler {
    private final List<Task> tasks = new ArrayList<>();
    private final List<Throwable> errors = new ArrayList<>();
    private long now;
    private int nextId = 1;

    private final class Task implements BukkitTask {
        final int id = nextId++;
        final Plugin owner;
        final Runnable body;
        final long period;
        long due;
        boolean cancelled;

        Task(Plugin owner, Runnable body, long delay, long period) {
            this.owner = owner;
            this.body = body;
            this.period = period;
            due = now + Math.max(1, delay);
        }

        @Override
        public int getTaskId() {
            return id;
        }

        @Override
        public Plugin getOwner() {
            return owner;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        @Override
        public void cancel() {
            cancelled = true;
            tasks.remove(this);
        }
    }

    /** The number of ticks run so far. */
    public long currentTick() {
        return now;
    }

    /** Exceptions thrown by tasks (logged and kept, as Bukkit logs and goes on). */
    public List<Throwable> errors() {
        return errors;
    }

    /** Runs one tick: every task due now, in the order they were scheduled. */
    public void tick() {
        now++;
        List<Task> due = new ArrayList<>();
        for (Task task : tasks) {
            if (task.due <= now) due.add(task);
        }
        for (Task task : due) {
            if (task.cancelled) continue;
            if (task.period > 0) task.due = now + task.period;
            else tasks.remove(task);
            try {
                task.body.run();
            } catch (RuntimeException | Error e) {
                errors.add(e);
                task.owner.getLogger().log(Level.WARNING, "Task #" + task.id + " for " + task.owner.getName()
                        + " generated an exception", e);
            }
        }
    }

    private BukkitTask add(Plugin plugin, Runnable body, long delay, long period) {
        // Bukkit throws IllegalPluginAccessException when a disabled plugin schedules a task; this
        // stub schedules it anyway.
        Task task = new Task(plugin, body, delay, period);
        tasks.add(task);
        return task;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return add(plugin, task, 0, -1);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return add(plugin, task, delay, -1);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        // A negative period repeats every tick here, while Bukkit runs a task with a period below
        // -1 only once; only a period of 0 becomes 1 in both.
        return add(plugin, task, delay, Math.max(1, period));
    }

    @Override
    public void cancelTask(int taskId) {
        new ArrayList<>(tasks).stream().filter(t -> t.id == taskId).forEach(Task::cancel);
    }

    @Override
    public void cancelTasks(Plugin plugin) {
        new ArrayList<>(tasks).stream().filter(t -> t.owner == plugin).forEach(Task::cancel);
    }
}
