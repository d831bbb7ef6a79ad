// Stand-in for the Bukkit API (org.bukkit), written for this project's tests and runs.
package org.bukkit.entity;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

/**
 * A human: has an inventory and can look into others.
 */
public interface HumanEntity extends LivingEntity, InventoryHolder {
  @Override
  PlayerInventory getInventory();

  InventoryView openInventory(Inventory inventory);

  void closeInventory();
}
