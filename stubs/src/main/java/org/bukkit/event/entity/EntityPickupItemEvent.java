// Stand-in for the Bukkit API (org.bukkit), written for this project's tests and runs.
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

/**
 * A living entity (a player, say) picks up an item from the ground.
 */
public class EntityPickupItemEvent extends EntityEvent implements Cancellable {
  private static final HandlerList HANDLERS = new HandlerList();
  private boolean cancelled;

  public EntityPickupItemEvent(LivingEntity entity) {
    super(entity);
  }

  @Override
  public LivingEntity getEntity() {
    return (LivingEntity) entity;
  }

  @Override
  public boolean isCancelled() {
    return cancelled;
  }

  @Override
  public void setCancelled(boolean cancel) {
    this.cancelled = cancel;
  }

  @Override
  public HandlerList getHandlers() {
    return HANDLERS;
  }

  public static HandlerList getHandlerList() {
    return HANDLERS;
  }
}
