// Stand-in for the Bukkit API (org.bukkit), written for this project's tests and runs.
package org.bukkit.inventory.meta;

/**
 * Display name and lore of an item.
 */
public interface ItemMeta extends Cloneable {
  boolean hasDisplayName();

  String getDisplayName();

  void setDisplayName(String name);

  ItemMeta clone();
}
