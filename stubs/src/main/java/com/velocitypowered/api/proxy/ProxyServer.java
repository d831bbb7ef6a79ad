// Stand-in for the Velocity API (com.velocitypowered.api), written for this project's tests and runs.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.event.EventManager;
import com.velocitypowered.api.proxy.messages.ChannelRegistrar;
import com.velocitypowered.api.scheduler.Scheduler;

import java.util.Optional;
import java.util.UUID;

/**
 * The proxy, as its plugins see it.
 */
public interface ProxyServer {

  EventManager getEventManager();

  ChannelRegistrar getChannelRegistrar();

  Scheduler getScheduler();

  /**
   * The online player with this UUID.
   */
  Optional<Player> getPlayer(UUID uuid);

  /**
   * The online player with this name, ignoring case.
   */
  Optional<Player> getPlayer(String username);
}
