// Stand-in for the Bukkit API (org.bukkit), written for this project's tests and runs.
package org.bukkit.event;

/**
 * Order of handlers: LOWEST runs first, MONITOR last.
 */
public enum EventPriority {
  LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR
}
