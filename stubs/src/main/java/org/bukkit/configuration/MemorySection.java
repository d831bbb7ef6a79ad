// Stand-in for the Bukkit API (org.bukkit), written for this project's tests and runs.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A section kept in memory as an ordered map; nested sections are MemorySections.
 */
public class MemorySection implements ConfigurationSection {
  /**
   * Paths are always split on '.' in this stub, whereas Bukkit takes the separator from the root
   * configuration's options.
   */
  protected final Map<String, Object> map = new LinkedHashMap<>();
  private final MemorySection root;
  private final String path;

  /**
   * A root section.
   */
  protected MemorySection() {
    this.root = this;
    this.path = "";
  }

  protected MemorySection(MemorySection parent, String name) {
    this.root = parent.root;
    this.path = parent.path.isEmpty() ? name : parent.path + "." + name;
  }

  /**
   * The defaults of the whole tree; plain memory sections have none.
   */
  protected Configuration rootDefaults() {
    return root == this ? null : root.rootDefaults();
  }

  private ConfigurationSection defaultSection() {
    Configuration defaults = rootDefaults();
    if (defaults == null) {
      return null;
    }
    return path.isEmpty() ? defaults : defaults.getConfigurationSection(path);
  }

  @Override
  public Set<String> getKeys(boolean deep) {
    Set<String> keys = new LinkedHashSet<>();
    ConfigurationSection defaults = defaultSection();
    if (defaults != null) {
      // Default keys are always added here, whereas Bukkit adds them only when the root's
      // copyDefaults option is on.
      keys.addAll(defaults.getKeys(deep));
    }
    for (Map.Entry<String, Object> e : map.entrySet()) {
      keys.add(e.getKey());
      if (deep && e.getValue() instanceof ConfigurationSection section) {
        for (String sub : section.getKeys(true)) {
          keys.add(e.getKey() + "." + sub);
        }
      }
    }
    return keys;
  }

  @Override
  public boolean contains(String path) {
    return get(path) != null;
  }

  private Object getOwn(String path) {
    MemorySection section = this;
    String[] parts = path.split("\\.");
    for (int i = 0; i < parts.length - 1; i++) {
      Object next = section.map.get(parts[i]);
      if (!(next instanceof MemorySection s)) {
        return null;
      }
      section = s;
    }
    return section.map.get(parts[parts.length - 1]);
  }

  @Override
  public Object get(String path) {
    ConfigurationSection defaults = defaultSection();
    return get(path, defaults == null ? null : defaults.get(path));
  }

  @Override
  public Object get(String path, Object def) {
    if (path.isEmpty()) {
      return this;
    }
    Object value = getOwn(path);
    return value != null ? value : def;
  }

  @Override
  public void set(String path, Object value) {
    MemorySection section = this;
    String[] parts = path.split("\\.");
    for (int i = 0; i < parts.length - 1; i++) {
      Object next = section.map.get(parts[i]);
      if (!(next instanceof MemorySection)) {
        if (value == null) {
          return;
        }
        next = new MemorySection(section, parts[i]);
        section.map.put(parts[i], next);
      }
      section = (MemorySection) next;
    }
    String key = parts[parts.length - 1];
    if (value == null) {
      section.map.remove(key);
    } else if (value instanceof Map<?, ?> m) {
      MemorySection child = new MemorySection(section, key);
      for (Map.Entry<?, ?> e : m.entrySet()) {
        child.set(String.valueOf(e.getKey()), e.getValue());
      }
      section.map.put(key, child);
    } else {
      section.map.put(key, value);
    }
  }

  private ConfigurationSection createSection(String path) {
    set(path, new LinkedHashMap<>());
    return (ConfigurationSection) getOwn(path);
  }

  @Override
  public String getString(String path) {
    Object value = get(path);
    return value == null || value instanceof ConfigurationSection ? null : String.valueOf(value);
  }

  @Override
  public String getString(String path, String def) {
    Object value = get(path, def);
    return value == null || value instanceof ConfigurationSection ? def : String.valueOf(value);
  }

  @Override
  public int getInt(String path) {
    return get(path) instanceof Number n ? n.intValue() : 0;
  }

  @Override
  public int getInt(String path, int def) {
    return get(path, def) instanceof Number n ? n.intValue() : def;
  }

  @Override
  public long getLong(String path) {
    return get(path) instanceof Number n ? n.longValue() : 0L;
  }

  @Override
  public long getLong(String path, long def) {
    return get(path, def) instanceof Number n ? n.longValue() : def;
  }

  @Override
  public double getDouble(String path) {
    return get(path) instanceof Number n ? n.doubleValue() : 0.0;
  }

  @Override
  public double getDouble(String path, double def) {
    return get(path, def) instanceof Number n ? n.doubleValue() : def;
  }

  @Override
  public boolean getBoolean(String path) {
    return get(path) instanceof Boolean b && b;
  }

  @Override
  public boolean getBoolean(String path, boolean def) {
    return get(path, def) instanceof Boolean b ? b : def;
  }

  @Override
  public List<String> getStringList(String path) {
    List<String> result = new ArrayList<>();
    if (get(path) instanceof List<?> list) {
      for (Object o : list) {
        // Any item other than null, a Map or a List is kept here, whereas Bukkit keeps only
        // strings and primitive wrappers.
        if (o != null && !(o instanceof Map) && !(o instanceof List)) {
          result.add(String.valueOf(o));
        }
      }
    }
    return result;
  }

  @Override
  public ConfigurationSection getConfigurationSection(String path) {
    Object own = getOwn(path);
    if (own instanceof ConfigurationSection section) {
      return section;
    }
    if (own == null && get(path) instanceof ConfigurationSection) {
      // Only the defaults hold it: give a section of this tree, so reads fall back on them.
      return createSection(path);
    }
    return null;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "[path='" + path + "']";
  }
}
