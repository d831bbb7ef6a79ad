// Stand-in for the Bukkit API (org.bukkit), written for this project's tests and runs.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginLogger;

/**
 * Base of a plugin's main class. Made only through JavaPluginLoader, which hands it its server,
 * description, data folder and class loader.
 */
public abstract class JavaPlugin implements Plugin {
  private final Server server;
  private final PluginDescriptionFile description;
  private final File dataFolder;
  private final File configFile;
  private final ClassLoader classLoader;
  private final Logger logger;
  private FileConfiguration newConfig;
  private boolean enabled;

  public JavaPlugin() {
    // Bukkit requires its own plugin class loader here; this stub accepts any class loader that
    // was passed to JavaPluginLoader.load on this thread.
    Object[] pending = JavaPluginLoader.PENDING.get();
    if (pending == null) {
      throw new IllegalStateException("JavaPlugin requires the plugin loader");
    }
    this.server = (Server) pending[0];
    this.description = (PluginDescriptionFile) pending[1];
    this.dataFolder = (File) pending[2];
    this.classLoader = (ClassLoader) pending[3];
    this.configFile = new File(dataFolder, "config.yml");
    this.logger = new PluginLogger(this);
  }

  @Override
  public final String getName() {
    return description.getName();
  }

  @Override
  public final PluginDescriptionFile getDescription() {
    return description;
  }

  @Override
  public final File getDataFolder() {
    return dataFolder;
  }

  @Override
  public final Server getServer() {
    return server;
  }

  @Override
  public Logger getLogger() {
    return logger;
  }

  @Override
  public final boolean isEnabled() {
    return enabled;
  }

  final void setEnabled(boolean enabled) {
    if (this.enabled == enabled) {
      return;
    }
    this.enabled = enabled;
    if (enabled) {
      onEnable();
    } else {
      onDisable();
    }
  }

  @Override
  public FileConfiguration getConfig() {
    if (newConfig == null) {
      reloadConfig();
    }
    return newConfig;
  }

  /**
   * Reads config.yml from the data folder, with the jar's config.yml as defaults.
   */
  @Override
  public void reloadConfig() {
    newConfig = YamlConfiguration.loadConfiguration(configFile);
    InputStream defConfigStream = getResource("config.yml");
    if (defConfigStream != null) {
      newConfig.setDefaults(YamlConfiguration.loadConfiguration(
          new InputStreamReader(defConfigStream, StandardCharsets.UTF_8)));
    }
  }

  @Override
  public void saveConfig() {
    try {
      getConfig().save(configFile);
    } catch (IOException ex) {
      logger.log(Level.SEVERE, "Could not save config to " + configFile, ex);
    }
  }

  @Override
  public void saveDefaultConfig() {
    if (!configFile.exists()) {
      saveResource("config.yml", false);
    }
  }

  @Override
  public void saveResource(String resourcePath, boolean replace) {
    if (resourcePath == null || resourcePath.isEmpty()) {
      throw new IllegalArgumentException("ResourcePath cannot be null or empty");
    }
    resourcePath = resourcePath.replace('\\', '/');
    InputStream in = getResource(resourcePath);
    if (in == null) {
      throw new IllegalArgumentException("The embedded resource '" + resourcePath + "' cannot be found");
    }
    File outFile = new File(dataFolder, resourcePath);
    try (in) {
      outFile.getParentFile().mkdirs();
      if (!outFile.exists() || replace) {
        Files.copy(in, outFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
      } else {
        logger.log(Level.WARNING, "Could not save " + outFile.getName() + " to " + outFile
            + " because " + outFile.getName() + " already exists.");
      }
    } catch (IOException ex) {
      logger.log(Level.SEVERE, "Could not save " + outFile.getName() + " to " + outFile, ex);
    }
  }

  /**
   * A resource of the plugin's own jar (or, for a plugin on the class path, of the class path).
   */
  @Override
  public InputStream getResource(String filename) {
    URL url = classLoader instanceof ResourceSource source ? source.findOwnResource(filename)
        : classLoader.getResource(filename);
    if (url == null) {
      return null;
    }
    try {
      URLConnection connection = url.openConnection();
      connection.setUseCaches(false);
      return connection.getInputStream();
    } catch (IOException ex) {
      return null;
    }
  }

  /**
   * The command of this name or alias from this plugin's plugin.yml, or null.
   */
  public PluginCommand getCommand(String name) {
    // When the plain name gives no command of this plugin, Bukkit tries again with the plugin name
    // and a colon in front; this stub looks up only the plain name.
    PluginCommand command = server.getPluginCommand(name.toLowerCase());
    return command != null && command.getPlugin() == this ? command : null;
  }

  @Override
  public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
    return false;
  }

  @Override
  public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
    return null;
  }

  @Override
  public void onLoad() {
  }

  @Override
  public void onEnable() {
  }

  @Override
  public void onDisable() {
  }

  @Override
  public String toString() {
    return description.getFullName();
  }

  /**
   * A class loader that can look up resources of its own jar only, not of its parents.
   */
  public interface ResourceSource {
    URL findOwnResource(String name);
  }
}
