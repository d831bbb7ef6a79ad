// Stand-in for the Bukkit API (org.bukkit), written for this project's tests and runs.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Static access to the running server.
 */
public final class Bukkit {
  private static Server server;

  private Bukkit() {
  }

  public static Server getServer() {
    return server;
  }

  /**
   * Set by the server at start; cleared (null) when it stops.
   */
  public static void setServer(Server server) {
    // This stub replaces a server already set and takes null, unlike Bukkit, whose setServer
    // throws UnsupportedOperationException once a server has been set.
    Bukkit.server = server;
  }

  public static BukkitScheduler getScheduler() {
    return server.getScheduler();
  }

  public static PluginManager getPluginManager() {
    return server.getPluginManager();
  }

  public static Collection<? extends Player> getOnlinePlayers() {
    return server.getOnlinePlayers();
  }

  public static Player getPlayer(UUID uuid) {
    return server.getPlayer(uuid);
  }

  public static Player getPlayer(String name) {
    return server.getPlayer(name);
  }

  public static Player getPlayerExact(String name) {
    return server.getPlayerExact(name);
  }

  public static World getWorld(String name) {
    return server.getWorld(name);
  }

  public static ConsoleCommandSender getConsoleSender() {
    return server.getConsoleSender();
  }

  public static boolean dispatchCommand(CommandSender sender, String commandLine) {
    return server.dispatchCommand(sender, commandLine);
  }

  public static Inventory createInventory(InventoryHolder owner, int size, String title) {
    return server.createInventory(owner, size, title);
  }
}
