// Stand-in for the Bukkit API (org.bukkit), written for this project's tests and runs.
package org.bukkit.block;

import org.bukkit.Material;
import org.bukkit.block.data.BlockData;

/**
 * A block of a world.
 */
public interface Block {

  Material getType();

  BlockData getBlockData();
}
