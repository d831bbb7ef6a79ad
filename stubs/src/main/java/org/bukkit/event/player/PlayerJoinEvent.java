// Stand-in for the Bukkit API (org.bukkit), written for this project's tests and runs.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

/**
 * A player has joined; the join message goes to everyone online.
 */
public class PlayerJoinEvent extends PlayerEvent {
  private static final HandlerList HANDLERS = new HandlerList();

  @Override
  public HandlerList getHandlers() {
    return HANDLERS;
  }

  public static HandlerList getHandlerList() {
    return HANDLERS;
  }
  private final String joinMessage;

  public PlayerJoinEvent(Player playerJoined, String joinMessage) {
    super(playerJoined);
    this.joinMessage = joinMessage;
  }

  public String getJoinMessage() {
    return joinMessage;
  }
}
