// Stand-in for the Bukkit API (org.bukkit), written for this project's tests and runs.
package org.bukkit.configuration;

/**
 * A root section that can fall back on a second one for missing values.
 */
public interface Configuration extends ConfigurationSection {
  void setDefaults(Configuration defaults);
}
