// Stand-in for the Velocity proxy, written for this project's tests and runs.
package standin.proxy;

import com.velocitypowered.api.proxy.ServerConnection;
import com.velocitypowered.api.proxy.messages.ChannelIdentifier;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.proxy.server.ServerInfo;

/**
 * A backend server, known by name once a player connects to it.
 */
final class ProxyBackend implements RegisteredServer {

  private final StandInProxy proxy;
  private final ServerInfo info;

  ProxyBackend(StandInProxy proxy, String name) {
    this.proxy = proxy;
    this.info = new ServerInfo(name);
  }

  @Override
  public ServerInfo getServerInfo() {
    return info;
  }

  /**
   * Sends through the first player connected to this server, as a proxy must.
   */
  @Override
  public boolean sendPluginMessage(ChannelIdentifier identifier, byte[] data) {
    for (ProxyPlayer player : proxy.players()) {
      ServerConnection connection = player.getCurrentServer().orElse(null);
      if (connection != null && connection.getServerInfo() == info) {
        return connection.sendPluginMessage(identifier, data);
      }
    }
    proxy.print("[" + info.getName() + "] no player connected, " + identifier.getId() + " dropped");
    return false;
  }
}
