// Stand-in for the Velocity API (com.velocitypowered.api), written for this project's tests and runs.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.proxy.messages.ChannelMessageSource;

import java.util.Optional;
import java.util.UUID;

import net.kyori.adventure.text.Component;

/**
 * A player connected to the proxy.
 */
public interface Player extends CommandSource, ChannelMessageSource {

  String getUsername();

  UUID getUniqueId();

  /**
   * Whether the player was authenticated with Mojang.
   */
  boolean isOnlineMode();

  /**
   * The player's connection to his backend server, empty before he has one.
   */
  Optional<ServerConnection> getCurrentServer();

  /**
   * Disconnects the player from the proxy with the reason shown to him.
   */
  void disconnect(Component reason);
}
