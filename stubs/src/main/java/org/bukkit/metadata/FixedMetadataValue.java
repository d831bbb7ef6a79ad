// Stand-in for the Bukkit API (org.bukkit), written for this project's tests and runs.
package org.bukkit.metadata;

import org.bukkit.plugin.Plugin;

/**
 * A metadata value fixed at creation.
 */
public class FixedMetadataValue implements MetadataValue {
  private final Plugin owningPlugin;
  private final Object value;

  public FixedMetadataValue(Plugin owningPlugin, Object value) {
    this.owningPlugin = owningPlugin;
    this.value = value;
  }

  @Override
  public Object value() {
    return value;
  }

  @Override
  public Plugin getOwningPlugin() {
    return owningPlugin;
  }
}
