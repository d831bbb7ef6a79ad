// Stand-in for the Bukkit API (org.bukkit), written for this project's tests and runs.
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;

/**
 * A player who may or may not be online.
 */
public interface OfflinePlayer {
  String getName();

  UUID getUniqueId();

  boolean isOnline();

  /**
   * The online player, or null.
   */
  Player getPlayer();
}
