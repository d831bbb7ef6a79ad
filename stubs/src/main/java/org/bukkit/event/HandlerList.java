// Stand-in for the Bukkit API (org.bukkit), written for this project's tests and runs.
package org.bukkit.event;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredListener;

/**
 * The handlers registered for one event type.
 */
public class HandlerList {
  private static final List<HandlerList> ALL = new CopyOnWriteArrayList<>();
  private final List<RegisteredListener> handlers = new CopyOnWriteArrayList<>();

  public HandlerList() {
    ALL.add(this);
  }

  public void register(RegisteredListener listener) {
    handlers.add(listener);
  }

  public void unregister(Plugin plugin) {
    handlers.removeIf(r -> r.getPlugin() == plugin);
  }

  /**
   * The handlers by priority, in registration order within one priority.
   */
  public RegisteredListener[] getRegisteredListeners() {
    List<RegisteredListener> sorted = new ArrayList<>(handlers);
    sorted.sort(Comparator.comparing(RegisteredListener::getPriority));
    return sorted.toArray(new RegisteredListener[0]);
  }

  public static void unregisterAll(Plugin plugin) {
    for (HandlerList list : ALL) {
      list.unregister(plugin);
    }
  }
}
