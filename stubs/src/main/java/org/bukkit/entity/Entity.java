// Stand-in for the Bukkit API (org.bukkit), written for this project's tests and runs.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.metadata.Metadatable;

/**
 * Something that exists in a world.
 */
public interface Entity extends Metadatable, CommandSender {
  UUID getUniqueId();

  Location getLocation();

  boolean teleport(Location location);
}
