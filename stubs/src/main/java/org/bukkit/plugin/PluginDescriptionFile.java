// Stand-in for the Bukkit API (org.bukkit), written for this project's tests and runs.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.yaml.snakeyaml.Yaml;

/**
 * What a plugin.yml says: name, version, main class, authors, dependencies, commands,
 * permissions.
 */
public final class PluginDescriptionFile {
  private final String name;
  private final String main;
  private final String version;
  private final List<String> authors = new ArrayList<>();
  private final List<String> depend;
  private final List<String> softDepend;
  private final Map<String, Map<String, Object>> commands = new LinkedHashMap<>();
  private final List<Permission> permissions = new ArrayList<>();
  private final PermissionDefault defaultPerm;

  /**
   * A description made in code (the server's own plugins).
   */
  public PluginDescriptionFile(String pluginName, String pluginVersion, String mainClass) {
    this.name = pluginName;
    this.version = pluginVersion;
    this.main = mainClass;
    this.depend = new ArrayList<>();
    this.softDepend = new ArrayList<>();
    this.defaultPerm = PermissionDefault.OP;
  }

  @SuppressWarnings("unchecked")
  public PluginDescriptionFile(InputStream stream) throws InvalidDescriptionException {
    Object loaded;
    try {
      loaded = new Yaml().load(stream);
    } catch (RuntimeException e) {
      throw new InvalidDescriptionException(e, "plugin.yml is not valid YAML");
    }
    if (!(loaded instanceof Map<?, ?> map)) {
      throw new InvalidDescriptionException("plugin.yml is empty");
    }
    this.name = required(map, "name");
    // Bukkit also rejects a main class in the org.bukkit package; this stub accepts any main.
    this.main = required(map, "main");
    this.version = required(map, "version");
    // Bukkit then turns spaces in the name into underscores; this stub keeps the name with its
    // spaces.
    if (!name.matches("[A-Za-z0-9 _.-]+")) {
      throw new InvalidDescriptionException("name '" + name + "' contains invalid characters.");
    }
    if (map.get("author") != null) {
      authors.add(String.valueOf(map.get("author")));
    }
    authors.addAll(list(map.get("authors")));
    this.depend = list(map.get("depend"));
    this.softDepend = list(map.get("softdepend"));
    PermissionDefault def = map.get("default-permission") == null ? null
        : PermissionDefault.getByName(String.valueOf(map.get("default-permission")));
    this.defaultPerm = def == null ? PermissionDefault.OP : def;
    if (map.get("commands") instanceof Map<?, ?> cmds) {
      for (Map.Entry<?, ?> e : cmds.entrySet()) {
        Map<String, Object> props = new LinkedHashMap<>();
        if (e.getValue() instanceof Map<?, ?> p) {
          for (Map.Entry<?, ?> pe : p.entrySet()) {
            props.put(String.valueOf(pe.getKey()), pe.getValue());
          }
        }
        commands.put(String.valueOf(e.getKey()), props);
      }
    }
    if (map.get("permissions") instanceof Map<?, ?> perms) {
      for (Map.Entry<?, ?> e : perms.entrySet()) {
        readPermission(String.valueOf(e.getKey()), e.getValue(), defaultPerm);
      }
    }
  }

  private void readPermission(String permName, Object value, PermissionDefault parentDefault) {
    Map<String, Boolean> children = new LinkedHashMap<>();
    PermissionDefault def = parentDefault;
    String desc = null;
    if (value instanceof Map<?, ?> props) {
      if (props.get("default") != null) {
        PermissionDefault d = PermissionDefault.getByName(String.valueOf(props.get("default")));
        def = d == null ? def : d;
      }
      desc = props.get("description") == null ? null : String.valueOf(props.get("description"));
      Object kids = props.get("children");
      if (kids instanceof Map<?, ?> km) {
        for (Map.Entry<?, ?> k : km.entrySet()) {
          if (k.getValue() instanceof Map<?, ?>) {
            readPermission(String.valueOf(k.getKey()), k.getValue(), def);
            children.put(String.valueOf(k.getKey()), true);
          } else {
            // Bukkit throws for a child value that is neither a boolean nor a map; here any such
            // value counts as granted unless it is false.
            children.put(String.valueOf(k.getKey()), !Boolean.FALSE.equals(k.getValue()));
          }
        }
      } else if (kids instanceof List<?> kl) {
        for (Object k : kl) {
          children.put(String.valueOf(k), true);
        }
      }
    }
    permissions.add(new Permission(permName, desc, def, children));
  }

  private static String required(Map<?, ?> map, String key) throws InvalidDescriptionException {
    Object value = map.get(key);
    if (value == null) {
      throw new InvalidDescriptionException(key + " is not defined");
    }
    return String.valueOf(value);
  }

  private static List<String> list(Object value) {
    List<String> out = new ArrayList<>();
    if (value instanceof List<?> l) {
      for (Object o : l) {
        out.add(String.valueOf(o));
      }
    } else if (value != null) {
      out.add(String.valueOf(value));
    }
    return out;
  }

  public String getName() {
    return name;
  }

  public String getMain() {
    return main;
  }

  public String getVersion() {
    return version;
  }

  public String getFullName() {
    return name + " v" + version;
  }

  public List<String> getAuthors() {
    // Bukkit returns unmodifiable author and dependency lists; these are the stub's own mutable
    // lists, so callers can change the description through them.
    return authors;
  }

  public List<String> getDepend() {
    return depend;
  }

  public List<String> getSoftDepend() {
    return softDepend;
  }

  /**
   * Each command with its properties (description, usage, aliases, permission,
   * permission-message) as plugin.yml gives them.
   */
  public Map<String, Map<String, Object>> getCommands() {
    return commands;
  }

  public List<Permission> getPermissions() {
    return permissions;
  }
}
