// Stand-in for the Bukkit API (org.bukkit), written for this project's tests and runs.
package org.bukkit.entity;

import java.net.InetSocketAddress;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.block.data.BlockData;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.messaging.PluginMessageRecipient;

/**
 * A connected player.
 */
public interface Player extends HumanEntity, OfflinePlayer, PluginMessageRecipient {
  @Override
  String getName();

  InetSocketAddress getAddress();

  void kickPlayer(String message);

  void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut);

  void playSound(Location location, Sound sound, float volume, float pitch);

  void sendBlockChange(Location location, BlockData block);

  void sendSignChange(Location location, String[] lines);

  void hidePlayer(Plugin plugin, Player player);

  void showPlayer(Plugin plugin, Player player);

  Spigot spigot();

  /**
   * The Spigot additions: component chat, in the chat box or the action bar.
   */
  abstract class Spigot {
    public abstract void sendMessage(BaseComponent... components);

    public abstract void sendMessage(ChatMessageType position, BaseComponent... components);
  }
}
