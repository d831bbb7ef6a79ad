// Stand-in for the Bukkit API (org.bukkit), written for this project's tests and runs.
package org.bukkit.plugin;

import java.io.File;
import java.io.InputStream;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * A plugin of the server.
 */
public interface Plugin extends CommandExecutor, TabCompleter {
  String getName();

  PluginDescriptionFile getDescription();

  File getDataFolder();

  FileConfiguration getConfig();

  void saveConfig();

  void saveDefaultConfig();

  void saveResource(String resourcePath, boolean replace);

  void reloadConfig();

  InputStream getResource(String filename);

  Logger getLogger();

  Server getServer();

  boolean isEnabled();

  void onLoad();

  void onEnable();

  void onDisable();
}
