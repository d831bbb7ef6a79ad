// Stand-in for the Bukkit API (org.bukkit), written for this project's tests and runs.
package org.bukkit.configuration;

/**
 * A root section with optional defaults.
 */
public class MemoryConfiguration extends MemorySection implements Configuration {
  protected Configuration defaults;

  @Override
  protected Configuration rootDefaults() {
    return defaults;
  }

  @Override
  public void setDefaults(Configuration defaults) {
    this.defaults = defaults;
  }
}
