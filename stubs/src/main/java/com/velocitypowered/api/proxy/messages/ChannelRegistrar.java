// Stand-in for the Velocity API (com.velocitypowered.api), written for this project's tests and runs.
package com.velocitypowered.api.proxy.messages;

/**
 * The channels the proxy listens on; messages on others pass it by.
 */
public interface ChannelRegistrar {

  void register(ChannelIdentifier... identifiers);
}
