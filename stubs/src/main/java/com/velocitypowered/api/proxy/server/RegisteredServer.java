// Stand-in for the Velocity API (com.velocitypowered.api), written for this project's tests and runs.
package com.velocitypowered.api.proxy.server;

import com.velocitypowered.api.proxy.messages.ChannelMessageSink;

/**
 * A backend server known to the proxy; its plugin messages go through a player connected to it.
 */
public interface RegisteredServer extends ChannelMessageSink {

  ServerInfo getServerInfo();
}
