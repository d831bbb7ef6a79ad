// Stand-in for the PlaceholderAPI API (me.clip.placeholderapi), written for this project's tests and runs.
package me.clip.placeholderapi;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;

/**
 * The registered expansions, and placeholder replacement in text.
 */
public final class PlaceholderAPI {
  private static final Pattern PLACEHOLDER = Pattern.compile("%([^%_]+)_([^%]+)%");
  private static final Map<String, PlaceholderExpansion> EXPANSIONS = new ConcurrentHashMap<>();

  private PlaceholderAPI() {
  }

  /**
   * Replaces each %identifier_params% whose expansion answers; others stay as they are.
   */
  public static String setPlaceholders(OfflinePlayer player, String text) {
    if (text == null) {
      return null;
    }
    Matcher m = PLACEHOLDER.matcher(text);
    StringBuilder out = new StringBuilder();
    while (m.find()) {
      PlaceholderExpansion expansion = EXPANSIONS.get(m.group(1).toLowerCase());
      String value = expansion == null ? null : expansion.onRequest(player, m.group(2));
      m.appendReplacement(out, Matcher.quoteReplacement(value == null ? m.group() : value));
    }
    m.appendTail(out);
    return out.toString();
  }

  static boolean register(PlaceholderExpansion expansion) {
    return EXPANSIONS.putIfAbsent(expansion.getIdentifier().toLowerCase(), expansion) == null;
  }

  /**
   * Drops every expansion (PlaceholderAPI disabled), except the persistent ones when asked.
   */
  public static void unregisterAll(boolean keepPersistent) {
    EXPANSIONS.values().removeIf(e -> !keepPersistent || !e.persist());
  }

  /**
   * Bridge for the expansion class, which lives in another package.
   */
  public static final class Registry {
    private Registry() {
    }

    public static boolean register(PlaceholderExpansion expansion) {
      return PlaceholderAPI.register(expansion);
    }
  }
}
