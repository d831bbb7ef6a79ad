// Stand-in for the Bukkit API (org.bukkit), written for this project's tests and runs.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;
import org.bukkit.permissions.Permission;

/**
 * Finds plugins, turns them on and off, and delivers events.
 */
public interface PluginManager {
  Plugin getPlugin(String name);

  boolean isPluginEnabled(String name);

  void enablePlugin(Plugin plugin);

  void disablePlugin(Plugin plugin);

  void registerEvents(Listener listener, Plugin plugin);

  /**
   * Hands the event to every handler by priority. An async event may not come from the main
   * thread, a sync one only from it.
   */
  void callEvent(Event event);

  Permission getPermission(String name);
}
