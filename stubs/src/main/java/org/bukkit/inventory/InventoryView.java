// Stand-in for the Bukkit API (org.bukkit), written for this project's tests and runs.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

/**
 * What a player sees while an inventory is open: the top inventory and his own.
 */
public interface InventoryView {
  Inventory getTopInventory();

  Inventory getBottomInventory();

  HumanEntity getPlayer();
}
