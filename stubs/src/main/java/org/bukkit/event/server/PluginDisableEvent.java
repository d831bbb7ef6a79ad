// Stand-in for the Bukkit API (org.bukkit), written for this project's tests and runs.
package org.bukkit.event.server;

import org.bukkit.event.HandlerList;
import org.bukkit.plugin.Plugin;

/**
 * A plugin is being disabled; fired while it is still enabled, before its onDisable.
 */
public class PluginDisableEvent extends PluginEvent {
  private static final HandlerList HANDLERS = new HandlerList();

  public PluginDisableEvent(Plugin plugin) {
    super(plugin);
  }

  @Override
  public HandlerList getHandlers() {
    return HANDLERS;
  }

  public static HandlerList getHandlerList() {
    return HANDLERS;
  }
}
