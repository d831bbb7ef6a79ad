// Stand-in Spigot server (standin.server), written for this project's tests and runs.
package standin.server;

import java.util.UUID;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/**
 * A player by name and id who is not online now.
 */
class StandInOfflinePlayer implements OfflinePlayer {
  private final StandInServer server;
  private final String name;
  private final UUID uuid;

  StandInOfflinePlayer(StandInServer server, String name, UUID uuid) {
    this.server = server;
    this.name = name;
    this.uuid = uuid;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public UUID getUniqueId() {
    return uuid;
  }

  @Override
  public boolean isOnline() {
    return getPlayer() != null;
  }

  @Override
  public Player getPlayer() {
    return server.getPlayer(uuid);
  }
}
