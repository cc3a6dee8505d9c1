// Stand-in for Paper's BukkitScheduler, not Paper: tasks run on the main thread at their tick.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

import org.bukkit.plugin.java.JavaPlugin;

public final class BukkitScheduler {

    private static final class Task {
        final Runnable action;
        final long period;
        long due;

        Task(Runnable action, long due, long period) {
            this.action = action;
            this.due = due;
            this.period = period;
        }
    }

    private final List<Task> tasks = new ArrayList<>();
    private long tick;

    public void runTask(JavaPlugin plugin, Runnable action) {
        runTaskTimer(plugin, action, 0, 0);
    }

    public void runTaskLater(JavaPlugin plugin, Runnable action, long delay) {
        runTaskTimer(plugin, action, delay, 0);
    }

    /** A period of 0 runs the task once; the soonest a task runs is the next tick. */
    public synchronized void runTaskTimer(JavaPlugin plugin, Runnable action, long delay, long period) {
        // Returns no task to cancel, unlike Paper's BukkitTask, and on Paper a timer period of 0
        // is raised to 1, so the task repeats every tick.
        tasks.add(new Task(action, tick + Math.max(1, delay), period));
    }

    /** From any thread: the main thread runs the call and completes the future. */
    public <T> Future<T> callSyncMethod(JavaPlugin plugin, Callable<T> call) {
        CompletableFuture<T> future = new CompletableFuture<>();
        runTask(plugin, () -> {
            try {
                future.complete(call.call());
            } catch (Exception e) {
                future.completeExceptionally(e);
            }
        });
        return future;
    }

    /** On the main thread: one tick, running the tasks due, in the order they were scheduled. */
    public void tick() {
        List<Task> due = new ArrayList<>();
        synchronized (this) {
            tick++;
            for (Iterator<Task> it = tasks.iterator(); it.hasNext(); ) {
                Task task = it.next();
                if (task.due > tick) continue;
                due.add(task);
                if (task.period > 0) task.due += task.period;
                else it.remove();
            }
        }
        for (Task task : due) {
            try {
                task.action.run();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }
}
