// Stand-in for the Bukkit API (org.bukkit), written for this project's tests and runs.
package org.bukkit.metadata;

import org.bukkit.plugin.Plugin;

/**
 * A value a plugin attached to an object.
 */
public interface MetadataValue {
  Object value();

  Plugin getOwningPlugin();
}
