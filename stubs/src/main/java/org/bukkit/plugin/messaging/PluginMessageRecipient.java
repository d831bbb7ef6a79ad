// Stand-in for the Bukkit API (org.bukkit), written for this project's tests and runs.
package org.bukkit.plugin.messaging;

import org.bukkit.plugin.Plugin;

/**
 * Something plugin messages can be sent to.
 */
public interface PluginMessageRecipient {
  void sendPluginMessage(Plugin source, String channel, byte[] message);
}
