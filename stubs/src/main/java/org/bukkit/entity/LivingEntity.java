// Stand-in for the Bukkit API (org.bukkit), written for this project's tests and runs.
package org.bukkit.entity;

/**
 * An entity with health.
 */
public interface LivingEntity extends Entity {
}
