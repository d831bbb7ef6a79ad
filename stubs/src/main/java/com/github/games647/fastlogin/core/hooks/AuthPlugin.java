// Stand-in for the FastLogin API (com.github.games647.fastlogin), written for this project's tests and runs.
package com.github.games647.fastlogin.core.hooks;

/**
 * The login plugin FastLogin hands verified premium players to.
 */
public interface AuthPlugin<P> {
  boolean forceLogin(P player);

  boolean forceRegister(P player, String password);

  boolean isRegistered(String playerName) throws Exception;
}
