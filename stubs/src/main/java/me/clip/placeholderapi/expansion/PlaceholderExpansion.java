// Stand-in for the PlaceholderAPI API (me.clip.placeholderapi), written for this project's tests and runs.
package me.clip.placeholderapi.expansion;

import me.clip.placeholderapi.PlaceholderHook;

/**
 * A set of placeholders under one identifier, %identifier_params%.
 */
public abstract class PlaceholderExpansion extends PlaceholderHook {
  public abstract String getIdentifier();

  public abstract String getAuthor();

  public abstract String getVersion();

  /**
   * Whether the expansion stays registered across a PlaceholderAPI reload.
   */
  public boolean persist() {
    return false;
  }

  /**
   * Registers the expansion; false when its identifier is taken.
   */
  public boolean register() {
    return me.clip.placeholderapi.PlaceholderAPI.Registry.register(this);
  }
}
