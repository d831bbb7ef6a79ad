// Stand-in for the Bukkit API (org.bukkit), written for this project's tests and runs.
package org.bukkit.command;

import java.util.List;

/**
 * Suggests completions for a command's last argument.
 */
public interface TabCompleter {
  List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args);
}
