// Part of the stand-in server (stubs/): the scheduler: BukkitRunnables run on ticks, and only the console's `wait` makes ticks.
package standin;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitRunnable;

public class Scheduler {
    private final Server server;
    private final List<Task> tasks = new ArrayList<>();
    private long tick;
    private int lastId;

    Scheduler(Server server) {
        this.server = server;
    }

    // First run after delay ticks (at least the next tick), then every period ticks; period 0 runs once.
    public void schedule(BukkitRunnable runnable, Plugin plugin, long delay, long period) {
        tasks.add(new Task(++lastId, runnable, plugin, tick + Math.max(1, delay), period));
    }

    // One tick: runs the tasks that are due; a task's exception is printed and the task stays scheduled.
    void tick() {
        tick++;
        for (Task task : new ArrayList<>(tasks)) {
            if (!task.runnable.isCancelled() && task.due <= tick) {
                try {
                    task.runnable.run();
                } catch (Throwable t) {
                    server.report("Task #" + task.id + " for " + task.plugin.getName() + " generated an exception", t);
                }
                task.due += task.period;
            }
            if (task.runnable.isCancelled() || task.due <= tick) {
                tasks.remove(task);
            }
        }
    }

    private static final class Task {
        final int id;
        final BukkitRunnable runnable;
        final Plugin plugin;
        final long period;
        long due;

        Task(int id, BukkitRunnable runnable, Plugin plugin, long due, long period) {
            this.id = id;
            this.runnable = runnable;
            this.plugin = plugin;
            this.due = due;
            this.period = period;
        }
    }
}
