// Stand-in for the Velocity API (com.velocitypowered.api), written for this project's tests and runs.
package com.velocitypowered.api.proxy.server;

/**
 * What the proxy knows of a backend server.
 */
public final class ServerInfo {

  private final String name;

  public ServerInfo(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }
}
