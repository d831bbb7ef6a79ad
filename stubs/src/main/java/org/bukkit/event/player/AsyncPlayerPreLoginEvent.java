// Stand-in for the Bukkit API (org.bukkit), written for this project's tests and runs.
package org.bukkit.event.player;

import java.net.InetAddress;
import java.util.UUID;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * A connection is about to log in, fired off the main thread; a handler may refuse it.
 */
public class AsyncPlayerPreLoginEvent extends Event {
  private static final HandlerList HANDLERS = new HandlerList();

  @Override
  public HandlerList getHandlers() {
    return HANDLERS;
  }

  public static HandlerList getHandlerList() {
    return HANDLERS;
  }
  private final String name;
  private final InetAddress address;
  private final UUID uniqueId;
  private Result result = Result.ALLOWED;
  private String message = "";

  public AsyncPlayerPreLoginEvent(String name, InetAddress address, UUID uniqueId) {
    super(true);
    this.name = name;
    this.address = address;
    this.uniqueId = uniqueId;
  }

  public String getName() {
    return name;
  }

  public InetAddress getAddress() {
    return address;
  }

  public UUID getUniqueId() {
    return uniqueId;
  }

  public Result getLoginResult() {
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
