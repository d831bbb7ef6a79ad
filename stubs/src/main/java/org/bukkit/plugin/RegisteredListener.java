// Stand-in for the Bukkit API (org.bukkit), written for this project's tests and runs.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

/**
 * One @EventHandler method of a listener, with its plugin and priority.
 */
public class RegisteredListener {
  private final Listener listener;
  private final Plugin plugin;
  private final EventPriority priority;
  private final boolean ignoreCancelled;
  private final Method method;
  private final Class<?> eventType;

  public RegisteredListener(Listener listener, Method method, Class<?> eventType, EventPriority priority,
      Plugin plugin, boolean ignoreCancelled) {
    this.listener = listener;
    this.method = method;
    this.eventType = eventType;
    this.priority = priority;
    this.plugin = plugin;
    this.ignoreCancelled = ignoreCancelled;
    method.setAccessible(true);
  }

  public Plugin getPlugin() {
    return plugin;
  }

  public EventPriority getPriority() {
    return priority;
  }

  /**
   * Hands the event to the method, unless it is of another type or cancelled and ignored.
   */
  public void callEvent(Event event) throws Throwable {
    if (!eventType.isInstance(event)) {
      return;
    }
    if (ignoreCancelled && event instanceof Cancellable c && c.isCancelled()) {
      return;
    }
    try {
      method.invoke(listener, event);
    } catch (InvocationTargetException e) {
      throw e.getCause();
    }
  }
}
