// Stand-in for the Velocity API (com.velocitypowered.api), written for this project's tests and runs.
package com.velocitypowered.api.event.connection;

import com.velocitypowered.api.proxy.Player;

/**
 * Fired once a player has been authenticated, before he connects to a server.
 */
public final class LoginEvent {

  private final Player player;

  public LoginEvent(Player player) {
    this.player = player;
  }

  public Player getPlayer() {
    return player;
  }
}
