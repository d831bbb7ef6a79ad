// Stand-in for the Bukkit API (org.bukkit), written for this project's tests and runs.
package org.bukkit.event.player;

import java.net.InetAddress;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

/**
 * A player is logging in; a handler may refuse him.
 */
public class PlayerLoginEvent extends PlayerEvent {
  private static final HandlerList HANDLERS = new HandlerList();

  @Override
  public HandlerList getHandlers() {
    return HANDLERS;
  }

  public static HandlerList getHandlerList() {
    return HANDLERS;
  }
  private final InetAddress address;
  private Result result = Result.ALLOWED;
  private String message = "";

  public PlayerLoginEvent(Player player, String hostname, InetAddress address) {
    super(player);
    this.address = address;
  }

  public InetAddress getAddress() {
    return address;
  }

  public Result getResult() {
    return result;
  }

  public String getKickMessage() {
    return message;
  }

  public void disallow(Result result, String message) {
    this.result = result;
    this.message = message;
  }

  /**
   * Whether the login goes on.
   */
  public enum Result {
    ALLOWED, KICK_OTHER
  }
}
