// Stand-in for the Bukkit API (org.bukkit), written for this project's tests and runs.
package org.bukkit.event;

/**
 * An event a handler can cancel.
 */
public interface Cancellable {
  boolean isCancelled();

  void setCancelled(boolean cancel);
}
