package dev.zentetix.crafterslogin.hooks;

import dev.zentetix.crafterslogin.CraftersLogin;

import java.lang.reflect.Method;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Recognises Bedrock players joining through Floodgate, through Floodgate's public API reached by
 * reflection, so the plugin runs without Floodgate installed.
 */
public class FloodgateHook {

  private final CraftersLogin plugin;
  private Object api;
  private Method isFloodgatePlayer;

  public FloodgateHook(CraftersLogin plugin) {
    this.plugin = plugin;
  }

  /**
   * Looks up FloodgateApi.getInstance() when the floodgate plugin is enabled; otherwise the hook
   * stays unavailable.
   */
  public void initialize() {
    if (!Bukkit.getPluginManager().isPluginEnabled("floodgate")) {
      return;
    }
    try {
      Plugin floodgate = Bukkit.getPluginManager().getPlugin("floodgate");
      Class<?> apiClass = Class.forName("org.geysermc.floodgate.api.FloodgateApi", true,
          floodgate.getClass().getClassLoader());
      Object instance = apiClass.getMethod("getInstance").invoke(null);
      if (instance != null) {
        this.isFloodgatePlayer = apiClass.getMethod("isFloodgatePlayer", UUID.class);
        this.api = instance;
        plugin.getLogger().info("[Floodgate] Hooked into Floodgate - Bedrock players will be auto-logged in.");
      }
    } catch (Throwable e) {
      plugin.getLogger().warning("[Floodgate] Failed to hook into Floodgate: " + e.getClass().getSimpleName()
          + " - " + e.getMessage());
    }
  }

  public boolean isAvailable() {
    return api != null;
  }

  /**
   * False when the hook is unavailable or Floodgate cannot answer.
   */
  public boolean isBedrockPlayer(Player player) {
    if (api == null) {
      return false;
    }
    try {
      return Boolean.TRUE.equals(isFloodgatePlayer.invoke(api, player.getUniqueId()));
    } catch (Exception e) {
      plugin.getLogger().warning("[Floodgate] Bedrock check failed for " + player.getName() + ": " + e.getMessage());
      return false;
    }
  }
}
