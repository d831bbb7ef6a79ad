// Stand-in for the Bukkit API (org.bukkit), written for this project's tests and runs.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Event;

/**
 * An event about an entity.
 */
public abstract class EntityEvent extends Event {
  protected Entity entity;

  public EntityEvent(Entity what) {
    this.entity = what;
  }

  public Entity getEntity() {
    return entity;
  }
}
