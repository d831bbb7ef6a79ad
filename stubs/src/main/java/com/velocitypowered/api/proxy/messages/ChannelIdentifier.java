// Stand-in for the Velocity API (com.velocitypowered.api), written for this project's tests and runs.
package com.velocitypowered.api.proxy.messages;

/**
 * Names a plugin messaging channel.
 */
public interface ChannelIdentifier {

  /**
   * The channel's name as sent on the wire.
   */
  String getId();
}
