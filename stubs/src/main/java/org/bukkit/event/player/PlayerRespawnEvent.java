// Stand-in for the Bukkit API (org.bukkit), written for this project's tests and runs.
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

/**
 * A player respawns; handlers may move the place.
 */
public class PlayerRespawnEvent extends PlayerEvent {
  private static final HandlerList HANDLERS = new HandlerList();

  @Override
  public HandlerList getHandlers() {
    return HANDLERS;
  }

  public static HandlerList getHandlerList() {
    return HANDLERS;
  }
  private Location respawnLocation;

  public PlayerRespawnEvent(Player respawnPlayer, Location respawnLocation) {
    super(respawnPlayer);
    this.respawnLocation = respawnLocation;
  }

  public Location getRespawnLocation() {
    return respawnLocation;
  }

  public void setRespawnLocation(Location respawnLocation) {
    this.respawnLocation = respawnLocation;
  }
}
