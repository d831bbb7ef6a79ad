// Stand-in for the Bukkit API (org.bukkit), written for this project's tests and runs.
package org.bukkit.event;

/**
 * Something that happened on the server, handed to the handlers of its HandlerList.
 */
public abstract class Event {
  private final boolean async;

  public Event() {
    this(false);
  }

  public Event(boolean isAsync) {
    this.async = isAsync;
  }

  public String getEventName() {
    return getClass().getSimpleName();
  }

  public abstract HandlerList getHandlers();

  public final boolean isAsynchronous() {
    return async;
  }
}
