// Stand-in for the Bukkit API (org.bukkit), written for this project's tests and runs.
package org.bukkit.plugin.java;

import java.io.File;

import org.bukkit.Server;
import org.bukkit.plugin.InvalidDescriptionException;
import org.bukkit.plugin.PluginDescriptionFile;

/**
 * Makes a plugin's main class and hands it its server, description and data folder.
 */
public final class JavaPluginLoader {
  static final ThreadLocal<Object[]> PENDING = new ThreadLocal<>();

  private JavaPluginLoader() {
  }

  /**
   * Loads the description's main class through the class loader (which must see the plugin's
   * resources) and makes one instance.
   */
  public static JavaPlugin load(Server server, PluginDescriptionFile description, File dataFolder,
      ClassLoader classLoader) throws InvalidDescriptionException {
    PENDING.set(new Object[] {server, description, dataFolder, classLoader});
    try {
      Class<?> main = Class.forName(description.getMain(), true, classLoader);
      return main.asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
    } catch (ClassNotFoundException | ClassCastException e) {
      throw new InvalidDescriptionException(e, "main class '" + description.getMain() + "' is not a JavaPlugin");
    } catch (ReflectiveOperationException e) {
      throw new InvalidDescriptionException(e, "cannot make " + description.getMain());
    } finally {
      PENDING.remove();
    }
  }

  /**
   * Turns the plugin on (onEnable) or off (onDisable); the server calls it.
   */
  public static void setEnabled(JavaPlugin plugin, boolean enabled) {
    plugin.setEnabled(enabled);
  }
}
