// Stand-in for the Bukkit API (org.bukkit), written for this project's tests and runs.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * The server a plugin runs in.
 */
public interface Server {

  String getVersion();

  Logger getLogger();

  BukkitScheduler getScheduler();

  PluginManager getPluginManager();

  Messenger getMessenger();

  Collection<? extends Player> getOnlinePlayers();

  Player getPlayer(UUID uuid);

  /**
   * An online player whose name starts with the given one (case-insensitive), the exact name
   * first.
   */
  Player getPlayer(String name);

  Player getPlayerExact(String name);

  World getWorld(String name);

  ConsoleCommandSender getConsoleSender();

  boolean dispatchCommand(CommandSender sender, String commandLine);

  /**
   * A plugin's command by name or alias, or null.
   */
  PluginCommand getPluginCommand(String name);

  Inventory createInventory(InventoryHolder owner, int size, String title);
}
