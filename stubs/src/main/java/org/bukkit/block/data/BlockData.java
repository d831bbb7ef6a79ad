// Stand-in for the Bukkit API (org.bukkit), written for this project's tests and runs.
package org.bukkit.block.data;

import org.bukkit.Material;

/**
 * The state of a block.
 */
public interface BlockData {
  Material getMaterial();
}
