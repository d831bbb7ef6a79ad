// Stand-in for the Bukkit API (org.bukkit), written for this project's tests and runs.
package org.bukkit.scheduler;

/**
 * A scheduled task.
 */
public interface BukkitTask {
  int getTaskId();

  void cancel();
}
