// Stand-in for the Bukkit API (org.bukkit), written for this project's tests and runs.
package org.bukkit;

/**
 * Sounds a player can be sent.
 */
public enum Sound {
  ENTITY_PLAYER_LEVELUP
}
