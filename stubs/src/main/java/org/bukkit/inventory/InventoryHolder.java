// Stand-in for the Bukkit API (org.bukkit), written for this project's tests and runs.
package org.bukkit.inventory;

/**
 * Something that owns an inventory.
 */
public interface InventoryHolder {
  Inventory getInventory();
}
