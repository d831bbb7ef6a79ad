// Stand-in for the Bukkit API (org.bukkit), written for this project's tests and runs.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

/**
 * A player clicks, in the air or at a block.
 */
public class PlayerInteractEvent extends PlayerEvent implements Cancellable {
  private static final HandlerList HANDLERS = new HandlerList();
  private boolean cancelled;

  public PlayerInteractEvent(Player who) {
    super(who);
  }

  @Override
  public boolean isCancelled() {
    return cancelled;
  }

  @Override
  public void setCancelled(boolean cancel) {
    this.cancelled = cancel;
  }

  @Override
  public HandlerList getHandlers() {
    return HANDLERS;
  }

  public static HandlerList getHandlerList() {
    return HANDLERS;
  }
}
