// Stand-in for the Bukkit API (org.bukkit), written for this project's tests and runs.
package org.bukkit;

import org.bukkit.block.Block;

/**
 * A position in a world, with the facing direction.
 */
public class Location implements Cloneable {
  private final World world;
  private double x;
  private double y;
  private double z;
  private final float yaw;
  private final float pitch;

  public Location(World world, double x, double y, double z) {
    this(world, x, y, z, 0f, 0f);
  }

  public Location(World world, double x, double y, double z, float yaw, float pitch) {
    this.world = world;
    this.x = x;
    this.y = y;
    this.z = z;
    this.yaw = yaw;
    this.pitch = pitch;
  }

  public World getWorld() {
    return world;
  }

  public Block getBlock() {
    return world.getBlockAt(this);
  }

  public double getX() {
    return x;
  }

  public double getY() {
    return y;
  }

  public double getZ() {
    return z;
  }

  public void setY(double y) {
    this.y = y;
  }

  public float getYaw() {
    return yaw;
  }

  public float getPitch() {
    return pitch;
  }

  public int getBlockX() {
    return (int) Math.floor(x);
  }

  public int getBlockY() {
    return (int) Math.floor(y);
  }

  public int getBlockZ() {
    return (int) Math.floor(z);
  }

  public Location add(double dx, double dy, double dz) {
    x += dx;
    y += dy;
    z += dz;
    return this;
  }

  @Override
  public Location clone() {
    return new Location(world, x, y, z, yaw, pitch);
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof Location other)) {
      return false;
    }
    // Coordinates are compared with ==, so a NaN coordinate never equals itself and 0.0 equals
    // -0.0, unlike Bukkit, which compares each coordinate's bit pattern.
    return world == other.world && x == other.x && y == other.y && z == other.z
        && yaw == other.yaw && pitch == other.pitch;
  }

  @Override
  public int hashCode() {
    return java.util.Objects.hash(world, x, y, z, yaw, pitch);
  }

  @Override
  public String toString() {
    return (world == null ? "?" : world.getName()) + " " + x + " " + y + " " + z + " " + yaw + " " + pitch;
  }
}
