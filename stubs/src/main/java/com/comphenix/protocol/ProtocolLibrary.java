// Stand-in for the ProtocolLib API (com.comphenix.protocol), written for this project's tests and runs.
package com.comphenix.protocol;

/**
 * Access to the protocol manager of the running ProtocolLib.
 */
public final class ProtocolLibrary {
  private static ProtocolManager manager;

  private ProtocolLibrary() {
  }

  public static ProtocolManager getProtocolManager() {
    if (manager == null) {
      throw new IllegalStateException("ProtocolLib is not loaded");
    }
    return manager;
  }

  /**
   * Set by ProtocolLib when it loads; null when it unloads.
   */
  public static void setProtocolManager(ProtocolManager protocolManager) {
    manager = protocolManager;
  }
}
