// Stand-in for the ProtocolLib API (com.comphenix.protocol), written for this project's tests and runs.
package com.comphenix.protocol.events;

import com.comphenix.protocol.PacketType;

import java.util.Set;

import org.bukkit.plugin.Plugin;

/**
 * Sees packets of its types as they are sent or received.
 */
public interface PacketListener {
  void onPacketSending(PacketEvent event);

  void onPacketReceiving(PacketEvent event);

  Set<PacketType> getTypes();

  ListenerPriority getPriority();

  Plugin getPlugin();
}
