package dev.zentetix.crafterslogin.hooks;

import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Bridge to CraftersStaff's Synergy API, reached by reflection. CraftersStaff hands out its API
 * object from getSynergyApi(secret) only when the secret matches its own; without it the bridge
 * stays unavailable.
 */
public class CraftersStaffSynergyHook {

  private static final Logger LOGGER = Logger.getLogger("CraftersLogin");

  private final Object api;

  public CraftersStaffSynergyHook(String secret) {
    Object found = null;
    Plugin staff = Bukkit.getPluginManager().getPlugin("CraftersStaff");
    if (staff != null) {
      try {
        Method getApi = staff.getClass().getMethod("getSynergyApi", String.class);
        found = getApi.invoke(staff, secret);
      } catch (Exception e) {
        LOGGER.log(Level.WARNING, "[Crafters Synergy] Could not reach the CraftersStaff Synergy API", e);
      }
    }
    this.api = found;
  }

  /**
   * True only when CraftersStaff answered with an API object for the secret.
   */
  public boolean isAvailable() {
    return api != null;
  }

  public boolean isStaffModeActive(Player player) {
    return Boolean.TRUE.equals(call("isStaffModeActive", player));
  }

  public boolean isVanishActive(Player player) {
    return Boolean.TRUE.equals(call("isVanishActive", player));
  }

  public void enableStaffMode(Player player) {
    call("enableStaffMode", player);
  }

  public void disableStaffMode(Player player) {
    call("disableStaffMode", player);
  }

  public void enableVanish(Player player) {
    call("enableVanish", player);
  }

  public void disableVanish(Player player) {
    call("disableVanish", player);
  }

  /**
   * Returns null when the bridge is unavailable or the call fails; a failure is logged.
   */
  private Object call(String method, Player player) {
    if (api == null) {
      return null;
    }
    try {
      Method target = api.getClass().getMethod(method, Player.class);
      // The API object may be of a class that is not public, so its public methods are opened.
      target.setAccessible(true);
      return target.invoke(api, player);
    } catch (Exception e) {
      LOGGER.log(Level.WARNING, "[Crafters Synergy] " + method + " failed for " + player.getName(), e);
      return null;
    }
  }
}
