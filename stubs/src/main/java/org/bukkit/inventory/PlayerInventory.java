// Stand-in for the Bukkit API (org.bukkit), written for this project's tests and runs.
package org.bukkit.inventory;

/**
 * A player's own inventory.
 */
public interface PlayerInventory extends Inventory {
}
