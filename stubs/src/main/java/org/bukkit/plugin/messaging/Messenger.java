// Stand-in for the Bukkit API (org.bukkit), written for this project's tests and runs.
package org.bukkit.plugin.messaging;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * The plugin channels: outgoing ones a plugin may send on, incoming listeners (several per
 * channel).
 */
public interface Messenger {
  void registerOutgoingPluginChannel(Plugin plugin, String channel);

  void unregisterOutgoingPluginChannel(Plugin plugin, String channel);

  void unregisterOutgoingPluginChannel(Plugin plugin);

  void registerIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener);

  void unregisterIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener);

  void unregisterIncomingPluginChannel(Plugin plugin);

  boolean isOutgoingChannelRegistered(Plugin plugin, String channel);

  /**
   * Hands a message that arrived from the player's connection to every listener of the channel.
   */
  void dispatchIncomingMessage(Player source, String channel, byte[] message);
}
