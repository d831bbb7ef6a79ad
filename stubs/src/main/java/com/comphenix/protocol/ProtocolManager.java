// Stand-in for the ProtocolLib API (com.comphenix.protocol), written for this project's tests and runs.
package com.comphenix.protocol;

import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.PacketListener;

import org.bukkit.entity.Player;

/**
 * Packet listeners and packet sending.
 */
public interface ProtocolManager {
  void addPacketListener(PacketListener listener);

  void removePacketListener(PacketListener listener);

  PacketContainer createPacket(PacketType type);

  /**
   * Sends a packet to the player's client, through the sending listeners first.
   */
  void sendServerPacket(Player receiver, PacketContainer packet);

  /**
   * Handles a packet as if the player's client had sent it; with filters, the receiving
   * listeners see it first.
   */
  void receiveClientPacket(Player sender, PacketContainer packet, boolean filters);
}
