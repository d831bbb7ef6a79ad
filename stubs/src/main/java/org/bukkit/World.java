// Stand-in for the Bukkit API (org.bukkit), written for this project's tests and runs.
package org.bukkit;

import org.bukkit.block.Block;

/**
 * A world of the server.
 */
public interface World {
  String getName();

  int getMaxHeight();

  Location getSpawnLocation();

  Block getBlockAt(Location location);
}
