// Stand-in for the Velocity API (com.velocitypowered.api), written for this project's tests and runs.
package com.velocitypowered.api.event;

import java.util.concurrent.CompletableFuture;

/**
 * Registers listeners and fires events to their {@link Subscribe} methods.
 */
public interface EventManager {

  /**
   * Registers every {@link Subscribe} method of the listener for the plugin.
   */
  void register(Object plugin, Object listener);

  /**
   * Fires the event off the calling thread; the future completes once every handler has run.
   */
  <E> CompletableFuture<E> fire(E event);
}
