// Stand-in for the Bukkit API (org.bukkit), written for this project's tests and runs.
package org.bukkit;

import org.bukkit.block.data.BlockData;

/**
 * Item and block types (those this project names, and stone and air).
 */
public enum Material {
  AIR, STONE, OAK_WALL_SIGN, RED_STAINED_GLASS_PANE, EMERALD_BLOCK;

  /**
   * The material with exactly this name, or null.
   */
  public static Material getMaterial(String name) {
    try {
      return valueOf(name);
    } catch (IllegalArgumentException e) {
      return null;
    }
  }

  public BlockData createBlockData() {
    Material material = this;
    return new BlockData() {
      @Override
      public Material getMaterial() {
        return material;
      }
    };
  }
}
