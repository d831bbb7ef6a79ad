// Stand-in for the Velocity API (com.velocitypowered.api), written for this project's tests and runs.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.proxy.messages.ChannelMessageSink;
import com.velocitypowered.api.proxy.messages.ChannelMessageSource;
import com.velocitypowered.api.proxy.server.ServerInfo;

/**
 * A player's connection from the proxy to a backend server.
 */
public interface ServerConnection extends ChannelMessageSource, ChannelMessageSink {

  ServerInfo getServerInfo();
}
