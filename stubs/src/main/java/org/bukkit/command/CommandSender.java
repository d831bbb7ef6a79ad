// Stand-in for the Bukkit API (org.bukkit), written for this project's tests and runs.
package org.bukkit.command;

/**
 * Whoever runs a command: a player or the console.
 */
public interface CommandSender {
  void sendMessage(String message);

  String getName();

  boolean hasPermission(String permission);

  boolean isOp();
}
