// Stand-in for the Bukkit API (org.bukkit), written for this project's tests and runs.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/**
 * Runs tasks on the main thread (20 ticks a second) or on other threads; delays and periods are
 * in ticks.
 */
public interface BukkitScheduler {
  BukkitTask runTask(Plugin plugin, Runnable task);

  BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay);

  BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period);

  BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task);

  BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay);

  BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period);

  void cancelTask(int taskId);

  void cancelTasks(Plugin plugin);
}
