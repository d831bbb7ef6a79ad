// Stand-in for the Bukkit API (org.bukkit), written for this project's tests and runs.
package org.bukkit.plugin.messaging;

import org.bukkit.entity.Player;

/**
 * Receives plugin messages of the channels it was registered for.
 */
public interface PluginMessageListener {
  void onPluginMessageReceived(String channel, Player player, byte[] message);
}
