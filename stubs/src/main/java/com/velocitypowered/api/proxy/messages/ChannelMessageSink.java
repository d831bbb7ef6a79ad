// Stand-in for the Velocity API (com.velocitypowered.api), written for this project's tests and runs.
package com.velocitypowered.api.proxy.messages;

/**
 * Something plugin messages can be sent to.
 */
public interface ChannelMessageSink {

  /**
   * Sends the payload on the channel; false when it could not be sent.
   */
  boolean sendPluginMessage(ChannelIdentifier identifier, byte[] data);
}
