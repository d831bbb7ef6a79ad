// Stand-in for the Velocity API (com.velocitypowered.api), written for this project's tests and runs.
package com.velocitypowered.api.scheduler;

import java.util.concurrent.TimeUnit;

/**
 * Runs plugin tasks off the calling thread; the proxy has no main thread.
 */
public interface Scheduler {

  TaskBuilder buildTask(Object plugin, Runnable runnable);

  /**
   * Builds one task.
   */
  interface TaskBuilder {

    TaskBuilder delay(long time, TimeUnit unit);

    ScheduledTask schedule();
  }
}
