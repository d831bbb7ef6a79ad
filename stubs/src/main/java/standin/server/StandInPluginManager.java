// Stand-in Spigot server (standin.server), written for this project's tests and runs.
package standin.server;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredListener;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.JavaPluginLoader;

/**
 * The loaded plug-ins, their commands and permissions, and event delivery.
 */
class StandInPluginManager implements PluginManager {
  private final StandInServer server;
  private final Map<String, Plugin> plugins = new LinkedHashMap<>();
  private final Map<String, Permission> permissions = new LinkedHashMap<>();

  StandInPluginManager(StandInServer server) {
    this.server = server;
  }

  void add(Plugin plugin) {
    plugins.put(plugin.getName().toLowerCase(), plugin);
  }

  Map<String, Permission> permissions() {
    return permissions;
  }

  @Override
  public Plugin getPlugin(String name) {
    // Plug-ins are stored and looked up by lower-cased name here, so any capitalisation finds one.
    // Bukkit's getPlugin looks up the exact name after the same space-to-underscore replacement.
    return plugins.get(name.replace(' ', '_').toLowerCase());
  }

  @Override
  public boolean isPluginEnabled(String name) {
    Plugin plugin = getPlugin(name);
    return plugin != null && plugin.isEnabled();
  }

  @Override
  public Permission getPermission(String name) {
    return permissions.get(name.toLowerCase());
  }

  /**
   * Registers the plug-in's commands and permissions from its plugin.yml, then calls onEnable;
   * a plug-in that throws there is disabled again.
   */
  @Override
  public void enablePlugin(Plugin plugin) {
    if (plugin.isEnabled()) {
      return;
    }
    for (Map.Entry<String, Map<String, Object>> e : plugin.getDescription().getCommands().entrySet()) {
      server.registerCommand(plugin, e.getKey(), e.getValue());
    }
    for (Permission p : plugin.getDescription().getPermissions()) {
      permissions.putIfAbsent(p.getName().toLowerCase(), p);
    }
    server.getLogger().info("[" + plugin.getName() + "] Enabling " + plugin.getDescription().getFullName());
    try {
      // No PluginEnableEvent is fired after onEnable here. Bukkit's Java plug-in loader calls one
      // for each plug-in it enables.
      JavaPluginLoader.setEnabled((JavaPlugin) plugin, true);
    } catch (Throwable e) {
      server.getLogger().log(Level.SEVERE, "Error occurred while enabling "
          + plugin.getDescription().getFullName() + " (Is it up to date?)", e);
      disablePlugin(plugin);
    }
  }

  /**
   * Calls onDisable, then drops the plug-in's tasks, listeners, channels and commands.
   */
  @Override
  public void disablePlugin(Plugin plugin) {
    if (!plugin.isEnabled()) {
      return;
    }
    server.getLogger().info("[" + plugin.getName() + "] Disabling " + plugin.getDescription().getFullName());
    callEvent(new PluginDisableEvent(plugin));
    try {
      JavaPluginLoader.setEnabled((JavaPlugin) plugin, false);
    } catch (Throwable e) {
      server.getLogger().log(Level.SEVERE, "Error occurred while disabling "
          + plugin.getDescription().getFullName() + " (Is it up to date?)", e);
    }
    server.getScheduler().cancelTasks(plugin);
    HandlerList.unregisterAll(plugin);
    server.getMessenger().unregisterIncomingPluginChannel(plugin);
    server.getMessenger().unregisterOutgoingPluginChannel(plugin);
    // Here the plug-in's commands leave the command map, so their names stop dispatching and
    // another plug-in may take them. Bukkit keeps a disabled plug-in's commands registered and
    // refuses to execute them.
    server.unregisterCommands(plugin);
  }

  /**
   * Registers each @EventHandler method in the HandlerList of its event type (the static
   * getHandlerList of that class or the nearest superclass declaring one).
   */
  @Override
  public void registerEvents(Listener listener, Plugin plugin) {
    if (!plugin.isEnabled()) {
      // Here a disabled plug-in gets an IllegalStateException. Bukkit throws
      // IllegalPluginAccessException for the same call.
      throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
    }
    Set<Method> methods = new LinkedHashSet<>(List.of(listener.getClass().getMethods()));
    for (Class<?> c = listener.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
      methods.addAll(List.of(c.getDeclaredMethods()));
    }
    for (Method method : methods) {
      EventHandler eh = method.getAnnotation(EventHandler.class);
      if (eh == null || method.isBridge() || method.isSynthetic()) {
        continue;
      }
      Class<?>[] params = method.getParameterTypes();
      if (params.length != 1 || !Event.class.isAssignableFrom(params[0])) {
        server.getLogger().severe(plugin.getDescription().getFullName()
            + " attempted to register an invalid EventHandler method signature \"" + method + "\" in "
            + listener.getClass());
        continue;
      }
      handlerList(params[0]).register(new RegisteredListener(listener, method, params[0],
          eh.priority(), plugin, eh.ignoreCancelled()));
    }
  }

  private HandlerList handlerList(Class<?> type) {
    for (Class<?> c = type; c != null && Event.class.isAssignableFrom(c); c = c.getSuperclass()) {
      try {
        Method m = c.getDeclaredMethod("getHandlerList");
        m.setAccessible(true);
        return (HandlerList) m.invoke(null);
      } catch (NoSuchMethodException e) {
        // look in the superclass
      } catch (ReflectiveOperationException e) {
        throw new IllegalStateException("Cannot read the handler list of " + c.getName(), e);
      }
    }
    throw new IllegalStateException("Unable to find handler list for event " + type.getName()
        + ". Static getHandlerList method required!");
  }

  @Override
  public void callEvent(Event event) {
    if (event.isAsynchronous() && server.isPrimaryThread()) {
      throw new IllegalStateException(event.getEventName()
          + " may only be triggered asynchronously.");
    }
    if (!event.isAsynchronous() && !server.isPrimaryThread()) {
      throw new IllegalStateException(event.getEventName() + " may only be triggered synchronously.");
    }
    for (RegisteredListener registration : event.getHandlers().getRegisteredListeners()) {
      if (!registration.getPlugin().isEnabled()) {
        continue;
      }
      try {
        registration.callEvent(event);
      } catch (Throwable e) {
        server.getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to "
            + registration.getPlugin().getDescription().getFullName(), e);
      }
    }
  }

  List<Plugin> enabledPlugins() {
    List<Plugin> out = new ArrayList<>();
    for (Plugin p : plugins.values()) {
      if (p.isEnabled()) {
        out.add(p);
      }
    }
    return out;
  }

}
