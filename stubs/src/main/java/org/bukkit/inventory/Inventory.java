// Stand-in for the Bukkit API (org.bukkit), written for this project's tests and runs.
package org.bukkit.inventory;

import java.util.HashMap;

/**
 * Numbered slots of item stacks.
 */
public interface Inventory {
  int getSize();

  ItemStack getItem(int index);

  void setItem(int index, ItemStack item);

  HashMap<Integer, ItemStack> addItem(ItemStack... items);

  ItemStack[] getContents();

  void setContents(ItemStack[] items);

  void clear();
}
