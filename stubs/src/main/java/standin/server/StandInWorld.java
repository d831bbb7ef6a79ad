// Stand-in Spigot server (standin.server), written for this project's tests and runs.
package standin.server;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;

/**
 * A flat world: stone up to y 63, air above, spawn at 0.5 64 0.5.
 */
class StandInWorld implements World {
  private final String name;

  StandInWorld(String name) {
    this.name = name;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public int getMaxHeight() {
    return 320;
  }

  public Location getSpawnLocation() {
    return new Location(this, 0.5, 64, 0.5);
  }

  @Override
  public Block getBlockAt(Location location) {
    Location at = new Location(this, location.getBlockX(), location.getBlockY(), location.getBlockZ());
    Material type = at.getBlockY() < 64 ? Material.STONE : Material.AIR;
    return new Block() {
      @Override
      public Material getType() {
        return type;
      }

      @Override
      public BlockData getBlockData() {
        return type.createBlockData();
      }
    };
  }

  @Override
  public String toString() {
    return name;
  }
}
