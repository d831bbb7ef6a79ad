// Stand-in for the Bukkit API (org.bukkit), written for this project's tests and runs.
package org.bukkit.configuration;

import java.util.List;
import java.util.Set;

/**
 * A tree of values addressed by dot-separated paths.
 */
public interface ConfigurationSection {
  Set<String> getKeys(boolean deep);

  /**
   * True when the path holds a value here or in the defaults.
   */
  boolean contains(String path);

  Object get(String path);

  Object get(String path, Object def);

  void set(String path, Object value);

  String getString(String path);

  String getString(String path, String def);

  int getInt(String path);

  int getInt(String path, int def);

  boolean getBoolean(String path);

  boolean getBoolean(String path, boolean def);

  long getLong(String path);

  long getLong(String path, long def);

  double getDouble(String path);

  double getDouble(String path, double def);

  List<String> getStringList(String path);

  ConfigurationSection getConfigurationSection(String path);
}
