// Stand-in for the Velocity proxy, written for this project's tests and runs.
package standin.proxy;

import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ServerConnection;

import java.util.Optional;
import java.util.UUID;

import net.kyori.adventure.text.Component;

/**
 * A player on the stand-in proxy; what he is sent is printed with his name.
 */
final class ProxyPlayer implements Player {

  private final StandInProxy proxy;
  private final String name;
  private final UUID uuid;
  private final boolean onlineMode;
  private volatile ServerConnection currentServer;
  private boolean active = true;

  ProxyPlayer(StandInProxy proxy, String name, UUID uuid, boolean onlineMode) {
    this.proxy = proxy;
    this.name = name;
    this.uuid = uuid;
    this.onlineMode = onlineMode;
  }

  @Override
  public String getUsername() {
    return name;
  }

  @Override
  public UUID getUniqueId() {
    return uuid;
  }

  @Override
  public boolean isOnlineMode() {
    return onlineMode;
  }

  @Override
  public Optional<ServerConnection> getCurrentServer() {
    return Optional.ofNullable(currentServer);
  }

  @Override
  public void disconnect(Component reason) {
    proxy.remove(this, name + " disconnected: " + StandInProxy.plain(reason));
  }

  @Override
  public void sendMessage(Component message) {
    proxy.print(name + " <- " + StandInProxy.plain(message));
  }

  void setCurrentServer(ServerConnection connection) {
    currentServer = connection;
  }

  synchronized boolean isActive() {
    return active;
  }

  /**
   * Marks the player gone; false when he already was.
   */
  synchronized boolean deactivate() {
    boolean was = active;
    active = false;
    currentServer = null;
    return was;
  }
}
