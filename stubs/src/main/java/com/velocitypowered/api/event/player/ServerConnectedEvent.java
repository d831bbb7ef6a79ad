// Stand-in for the Velocity API (com.velocitypowered.api), written for this project's tests and runs.
package com.velocitypowered.api.event.player;

import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.server.RegisteredServer;

/**
 * Fired once a player has connected to a backend server, before it becomes his current server.
 */
public final class ServerConnectedEvent {

  private final Player player;
  private final RegisteredServer server;

  public ServerConnectedEvent(Player player, RegisteredServer server) {
    this.player = player;
    this.server = server;
  }

  public Player getPlayer() {
    return player;
  }

  public RegisteredServer getServer() {
    return server;
  }
}
