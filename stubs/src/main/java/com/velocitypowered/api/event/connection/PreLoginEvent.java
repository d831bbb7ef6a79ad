// Stand-in for the Velocity API (com.velocitypowered.api), written for this project's tests and runs.
package com.velocitypowered.api.event.connection;

/**
 * Fired when a player starts a connection, before the proxy decides how he authenticates.
 */
public final class PreLoginEvent {

  private final String username;
  private PreLoginComponentResult result = PreLoginComponentResult.allowed();

  public PreLoginEvent(String username) {
    this.username = username;
  }

  public String getUsername() {
    return username;
  }

  public PreLoginComponentResult getResult() {
    return result;
  }

  public void setResult(PreLoginComponentResult result) {
    this.result = result;
  }

  /**
   * The outcome of the pre-login: allowed as the proxy decides, or allowed in online mode.
   */
  public static final class PreLoginComponentResult {

    private static final PreLoginComponentResult ALLOWED = new PreLoginComponentResult(false);
    private static final PreLoginComponentResult FORCE_ONLINE = new PreLoginComponentResult(true);

    private final boolean onlineModeForced;

    private PreLoginComponentResult(boolean onlineModeForced) {
      this.onlineModeForced = onlineModeForced;
    }

    public static PreLoginComponentResult allowed() {
      return ALLOWED;
    }

    /**
     * Allows the connection, authenticated with Mojang even on an offline-mode proxy.
     */
    public static PreLoginComponentResult forceOnlineMode() {
      return FORCE_ONLINE;
    }

    public boolean isOnlineModeAllowed() {
      return onlineModeForced;
    }
  }
}
