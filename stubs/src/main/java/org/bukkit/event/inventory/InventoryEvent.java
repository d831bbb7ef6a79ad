// Stand-in for the Bukkit API (org.bukkit), written for this project's tests and runs.
package org.bukkit.event.inventory;

import org.bukkit.event.Event;
import org.bukkit.inventory.InventoryView;

/**
 * An event about an open inventory view.
 */
public abstract class InventoryEvent extends Event {
  protected InventoryView transaction;

  public InventoryEvent(InventoryView transaction) {
    this.transaction = transaction;
  }
}
