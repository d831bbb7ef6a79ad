// Stand-in for the Velocity proxy, written for this project's tests and runs.
package standin.proxy;

import com.velocitypowered.api.scheduler.ScheduledTask;
import com.velocitypowered.api.scheduler.Scheduler;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Runs plugin tasks on timer threads after their delay.
 */
final class ProxyScheduler implements Scheduler {

  private final StandInProxy proxy;
  private final ScheduledExecutorService timer = Executors.newScheduledThreadPool(2, task -> {
    Thread thread = new Thread(task, "proxy-scheduler");
    thread.setDaemon(true);
    return thread;
  });

  ProxyScheduler(StandInProxy proxy) {
    this.proxy = proxy;
  }

  @Override
  public TaskBuilder buildTask(Object plugin, Runnable runnable) {
    return new TaskBuilder() {
      private long delayMillis;

      @Override
      public TaskBuilder delay(long time, TimeUnit unit) {
        delayMillis = unit.toMillis(time);
        return this;
      }

      @Override
      public ScheduledTask schedule() {
        timer.schedule(() -> {
          try {
            runnable.run();
          } catch (RuntimeException e) {
            proxy.print("Task of " + plugin.getClass().getName() + " failed: " + e);
          }
        }, delayMillis, TimeUnit.MILLISECONDS);
        // The returned task keeps no link to the timer, so nothing done with it affects the run,
        // unlike Velocity's ScheduledTask, whose cancel stops it.
        return new ScheduledTask() {
        };
      }
    };
  }

  void shutdown() {
    timer.shutdownNow();
  }
}
