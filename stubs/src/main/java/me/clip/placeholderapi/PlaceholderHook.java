// Stand-in for the PlaceholderAPI API (me.clip.placeholderapi), written for this project's tests and runs.
package me.clip.placeholderapi;

import org.bukkit.OfflinePlayer;

/**
 * Answers the placeholders of one identifier.
 */
public abstract class PlaceholderHook {
  /**
   * The value for the params, or null when this hook does not know them (the default).
   */
  public String onRequest(OfflinePlayer player, String params) {
    return null;
  }
}
