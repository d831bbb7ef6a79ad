// Stand-in for the Bukkit API (org.bukkit), written for this project's tests and runs.
package org.bukkit.metadata;

import java.util.List;

/**
 * An object plugins can attach values to.
 */
public interface Metadatable {
  void setMetadata(String key, MetadataValue value);

  List<MetadataValue> getMetadata(String key);

  boolean hasMetadata(String key);
}
