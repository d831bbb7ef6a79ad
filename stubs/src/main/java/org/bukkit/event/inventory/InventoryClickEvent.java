// Stand-in for the Bukkit API (org.bukkit), written for this project's tests and runs.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/**
 * A player clicks a slot of an open inventory view; raw slots count the top inventory first.
 */
public class InventoryClickEvent extends InventoryEvent implements Cancellable {
  private static final HandlerList HANDLERS = new HandlerList();

  @Override
  public HandlerList getHandlers() {
    return HANDLERS;
  }

  public static HandlerList getHandlerList() {
    return HANDLERS;
  }

  private boolean cancelled;

  @Override
  public boolean isCancelled() {
    return cancelled;
  }

  @Override
  public void setCancelled(boolean cancel) {
    this.cancelled = cancel;
  }
  private final int rawSlot;

  public InventoryClickEvent(InventoryView view, int rawSlot) {
    super(view);
    this.rawSlot = rawSlot;
  }

  public final HumanEntity getWhoClicked() {
    return transaction.getPlayer();
  }

  /**
   * The item in the clicked slot, or null (outside the window, or an empty slot).
   */
  public ItemStack getCurrentItem() {
    if (rawSlot < 0) {
      return null;
    }
    int top = transaction.getTopInventory().getSize();
    Inventory clicked = rawSlot < top ? transaction.getTopInventory() : transaction.getBottomInventory();
    int slot = rawSlot < top ? rawSlot : rawSlot - top;
    return slot >= clicked.getSize() ? null : clicked.getItem(slot);
  }
}
