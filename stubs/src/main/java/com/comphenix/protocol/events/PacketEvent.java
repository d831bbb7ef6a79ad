// Stand-in for the ProtocolLib API (com.comphenix.protocol), written for this project's tests and runs.
package com.comphenix.protocol.events;

import com.comphenix.protocol.PacketType;

import org.bukkit.entity.Player;

/**
 * A packet on its way, with the player at the other end; cancelled, it goes no further.
 */
public class PacketEvent {
  private final PacketContainer packet;
  private final Player player;
  private boolean cancel;

  public PacketEvent(PacketContainer packet, Player player) {
    this.packet = packet;
    this.player = player;
  }

  public PacketContainer getPacket() {
    return packet;
  }

  public PacketType getPacketType() {
    return packet.getType();
  }

  public Player getPlayer() {
    return player;
  }

  public boolean isCancelled() {
    return cancel;
  }

  public void setCancelled(boolean cancel) {
    this.cancel = cancel;
  }
}
