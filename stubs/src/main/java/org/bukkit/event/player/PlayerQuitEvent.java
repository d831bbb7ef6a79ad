// Stand-in for the Bukkit API (org.bukkit), written for this project's tests and runs.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

/**
 * A player has left (or was kicked).
 */
public class PlayerQuitEvent extends PlayerEvent {
  private static final HandlerList HANDLERS = new HandlerList();

  @Override
  public HandlerList getHandlers() {
    return HANDLERS;
  }

  public static HandlerList getHandlerList() {
    return HANDLERS;
  }
  private final String quitMessage;

  public PlayerQuitEvent(Player who, String quitMessage) {
    super(who);
    this.quitMessage = quitMessage;
  }

  public String getQuitMessage() {
    return quitMessage;
  }
}
