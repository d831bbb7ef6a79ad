// Stand-in Spigot server (standin.server), written for this project's tests and runs.
package standin.server;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * Tasks by tick: sync ones run on the main thread when their tick comes, async ones are handed
 * to a thread pool then.
 */
class StandInScheduler implements BukkitScheduler {
  private final StandInServer server;
  private final AtomicInteger ids = new AtomicInteger(1);
  private final PriorityQueue<Task> queue = new PriorityQueue<>(
      Comparator.comparingLong((Task t) -> t.nextRun).thenComparingInt(t -> t.id));
  private final Map<Integer, Task> tasks = new ConcurrentHashMap<>();
  private final AtomicInteger asyncThreads = new AtomicInteger();
  private final ExecutorService async = Executors.newCachedThreadPool(r -> {
    Thread t = new Thread(r, "Craft Scheduler Thread - " + asyncThreads.incrementAndGet());
    t.setDaemon(true);
    return t;
  });

  StandInScheduler(StandInServer server) {
    this.server = server;
  }

  private BukkitTask schedule(Plugin plugin, Runnable runnable, long delay, long period, boolean sync) {
    if (plugin == null || !plugin.isEnabled()) {
      // Here this throws IllegalArgumentException. CraftBukkit's scheduler throws
      // IllegalPluginAccessException for a disabled plug-in.
      throw new IllegalArgumentException("Plugin attempted to register task while disabled");
    }
    Task task = new Task(ids.getAndIncrement(), plugin, runnable, sync, period <= 0 ? -1 : period);
    // Here an async task with no delay starts on the pool at once. CraftBukkit queues it and
    // starts it at the next main-thread heartbeat.
    if (!sync && delay <= 0) {
      tasks.put(task.id, task);
      async.execute(() -> runAsync(task));
      return task;
    }
    synchronized (queue) {
      task.nextRun = server.getCurrentTick() + Math.max(1, delay);
      tasks.put(task.id, task);
      queue.add(task);
    }
    return task;
  }

  /**
   * Runs (on the main thread) every task whose tick has come.
   */
  void heartbeat(long tick) {
    List<Task> due = new ArrayList<>();
    synchronized (queue) {
      while (!queue.isEmpty() && queue.peek().nextRun <= tick) {
        due.add(queue.poll());
      }
    }
    for (Task task : due) {
      if (task.cancelled) {
        continue;
      }
      if (task.sync) {
        try {
          task.runnable.run();
        } catch (Throwable e) {
          server.getLogger().log(Level.WARNING, "Task #" + task.id + " for "
              + task.plugin.getDescription().getFullName() + " generated an exception", e);
        }
        reschedule(task, tick);
      } else {
        async.execute(() -> runAsync(task));
      }
    }
  }

  private void runAsync(Task task) {
    if (task.cancelled) {
      return;
    }
    try {
      task.runnable.run();
    } catch (Throwable e) {
      server.getLogger().log(Level.WARNING, "Plugin " + task.plugin.getDescription().getFullName()
          + " generated an exception while executing task " + task.id, e);
    }
    reschedule(task, server.getCurrentTick());
  }

  private void reschedule(Task task, long tick) {
    if (task.period > 0 && !task.cancelled) {
      synchronized (queue) {
        task.nextRun = tick + task.period;
        queue.add(task);
      }
    } else {
      tasks.remove(task.id);
    }
  }

  void shutdown() {
    for (Task t : tasks.values()) {
      t.cancelled = true;
    }
    async.shutdown();
    try {
      async.awaitTermination(5, TimeUnit.SECONDS);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  @Override
  public BukkitTask runTask(Plugin plugin, Runnable task) {
    return schedule(plugin, task, 0, -1, true);
  }

  @Override
  public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
    return schedule(plugin, task, delay, -1, true);
  }

  @Override
  public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
    // Here a negative period is raised to 1, so the task repeats every tick. CraftBukkit raises
    // only a period of 0 to 1 and treats a negative period as not repeating.
    return schedule(plugin, task, delay, Math.max(1, period), true);
  }

  @Override
  public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
    return schedule(plugin, task, 0, -1, false);
  }

  @Override
  public BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay) {
    return schedule(plugin, task, delay, -1, false);
  }

  @Override
  public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
    return schedule(plugin, task, Math.max(1, delay), Math.max(1, period), false);
  }

  @Override
  public void cancelTask(int taskId) {
    Task task = tasks.remove(taskId);
    if (task != null) {
      task.cancelled = true;
      synchronized (queue) {
        queue.remove(task);
      }
    }
  }

  @Override
  public void cancelTasks(Plugin plugin) {
    for (Task task : new ArrayList<>(tasks.values())) {
      if (task.plugin == plugin) {
        cancelTask(task.id);
      }
    }
  }

  private final class Task implements BukkitTask {
    final int id;
    final Plugin plugin;
    final Runnable runnable;
    final boolean sync;
    final long period;
    long nextRun;
    volatile boolean cancelled;

    Task(int id, Plugin plugin, Runnable runnable, boolean sync, long period) {
      this.id = id;
      this.plugin = plugin;
      this.runnable = runnable;
      this.sync = sync;
      this.period = period;
    }

    @Override
    public int getTaskId() {
      return id;
    }

    @Override
    public void cancel() {
      cancelTask(id);
    }
  }
}
