// Stand-in for the Velocity proxy, written for this project's tests and runs.
package standin.proxy;

import com.velocitypowered.api.proxy.ServerConnection;
import com.velocitypowered.api.proxy.messages.ChannelIdentifier;
import com.velocitypowered.api.proxy.server.ServerInfo;

/**
 * A player's connection to a backend; plugin messages sent on it are printed, decoded.
 */
final class ProxyConnection implements ServerConnection {

  private final StandInProxy proxy;
  private final ProxyPlayer player;
  private final ProxyBackend server;

  ProxyConnection(StandInProxy proxy, ProxyPlayer player, ProxyBackend server) {
    this.proxy = proxy;
    this.player = player;
    this.server = server;
  }

  @Override
  public ServerInfo getServerInfo() {
    return server.getServerInfo();
  }

  @Override
  public boolean sendPluginMessage(ChannelIdentifier identifier, byte[] data) {
    proxy.print("[" + server.getServerInfo().getName() + "] <- " + player.getUsername() + " "
        + identifier.getId() + ": " + StandInProxy.decode(data));
    return true;
  }
}
