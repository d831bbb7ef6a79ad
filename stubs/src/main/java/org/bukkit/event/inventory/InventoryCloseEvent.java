// Stand-in for the Bukkit API (org.bukkit), written for this project's tests and runs.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.InventoryView;

/**
 * A player closed an inventory.
 */
public class InventoryCloseEvent extends InventoryEvent {
  private static final HandlerList HANDLERS = new HandlerList();

  @Override
  public HandlerList getHandlers() {
    return HANDLERS;
  }

  public static HandlerList getHandlerList() {
    return HANDLERS;
  }

  public InventoryCloseEvent(InventoryView transaction) {
    super(transaction);
  }

  public final HumanEntity getPlayer() {
    return transaction.getPlayer();
  }
}
