// Stand-in for the Bukkit API (org.bukkit), written for this project's tests and runs.
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/**
 * A task that can schedule and cancel itself; it may be scheduled once.
 */
public abstract class BukkitRunnable implements Runnable {
  private BukkitTask task;

  public synchronized void cancel() {
    Bukkit.getScheduler().cancelTask(getTaskId());
  }

  public synchronized BukkitTask runTaskLater(Plugin plugin, long delay) {
    checkNotYetScheduled();
    return setupTask(Bukkit.getScheduler().runTaskLater(plugin, this, delay));
  }

  public synchronized BukkitTask runTaskTimer(Plugin plugin, long delay, long period) {
    checkNotYetScheduled();
    return setupTask(Bukkit.getScheduler().runTaskTimer(plugin, this, delay, period));
  }

  public synchronized int getTaskId() {
    checkScheduled();
    return task.getTaskId();
  }

  private void checkScheduled() {
    if (task == null) {
      throw new IllegalStateException("Not scheduled yet");
    }
  }

  private void checkNotYetScheduled() {
    if (task != null) {
      throw new IllegalStateException("Already scheduled as " + task.getTaskId());
    }
  }

  private BukkitTask setupTask(BukkitTask task) {
    this.task = task;
    return task;
  }
}
