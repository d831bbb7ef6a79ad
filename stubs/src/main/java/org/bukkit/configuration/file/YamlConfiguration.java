// Stand-in for the Bukkit API (org.bukkit), written for this project's tests and runs.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

/**
 * A configuration in YAML, read and written through SnakeYAML.
 */
public class YamlConfiguration extends FileConfiguration {

  private static Yaml yaml() {
    DumperOptions dump = new DumperOptions();
    dump.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
    dump.setIndent(2);
    dump.setWidth(4096);
    return new Yaml(new LoaderOptions(), dump);
  }

  @Override
  public String saveToString() {
    Map<String, Object> tree = toMap(this);
    // Only the data is written in this stub, with no header or comments, unlike Bukkit's
    // YamlConfiguration, which writes its header too.
    return tree.isEmpty() ? "" : yaml().dump(tree);
  }

  private static Map<String, Object> toMap(ConfigurationSection section) {
    Map<String, Object> out = new LinkedHashMap<>();
    for (String key : section.getKeys(false)) {
      // A key held only by the defaults reads as null here and is skipped, so default values are
      // never written, even where Bukkit would copy them.
      Object value = section.get(key, null);
      if (value == null) {
        continue;
      }
      out.put(key, value instanceof ConfigurationSection s ? toMap(s) : value);
    }
    return out;
  }

  @Override
  public void loadFromString(String contents) throws InvalidConfigurationException {
    Object loaded;
    try {
      loaded = yaml().load(contents);
    } catch (YAMLException e) {
      throw new InvalidConfigurationException("Invalid YAML: " + e.getMessage(), e);
    }
    map.clear();
    if (loaded == null) {
      return;
    }
    if (!(loaded instanceof Map<?, ?> top)) {
      throw new InvalidConfigurationException("Top level is not a map", null);
    }
    for (Map.Entry<?, ?> e : top.entrySet()) {
      set(String.valueOf(e.getKey()), e.getValue());
    }
  }

  /**
   * Reads the file; a missing file gives an empty configuration, a broken one a log line too.
   */
  public static YamlConfiguration loadConfiguration(File file) {
    YamlConfiguration config = new YamlConfiguration();
    if (!file.exists()) {
      return config;
    }
    try {
      config.load(file);
    } catch (IOException | InvalidConfigurationException e) {
      Logger.getLogger("Server").log(Level.SEVERE, "Cannot load " + file, e);
    }
    return config;
  }

  public static YamlConfiguration loadConfiguration(Reader reader) {
    YamlConfiguration config = new YamlConfiguration();
    try {
      config.load(reader);
    } catch (IOException | InvalidConfigurationException e) {
      Logger.getLogger("Server").log(Level.SEVERE, "Cannot load configuration from stream", e);
    }
    return config;
  }
}
