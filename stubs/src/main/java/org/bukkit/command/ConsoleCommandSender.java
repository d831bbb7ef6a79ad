// Stand-in for the Bukkit API (org.bukkit), written for this project's tests and runs.
package org.bukkit.command;

/**
 * The server console.
 */
public interface ConsoleCommandSender extends CommandSender {
}
