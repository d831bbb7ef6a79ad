// Stand-in for the Bukkit API (org.bukkit), written for this project's tests and runs.
package org.bukkit.plugin;

/**
 * A plugin.yml that lacks what a plugin needs.
 */
public class InvalidDescriptionException extends Exception {
  public InvalidDescriptionException(String message) {
    super(message);
  }

  public InvalidDescriptionException(Throwable cause, String message) {
    super(message, cause);
  }
}
