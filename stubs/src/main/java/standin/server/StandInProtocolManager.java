// Stand-in for ProtocolLib's protocol manager, written for this project's tests and runs.
package standin.server;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolManager;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.PacketEvent;
import com.comphenix.protocol.events.PacketListener;
import com.comphenix.protocol.wrappers.BlockPosition;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.bukkit.entity.Player;

/**
 * Packet listeners by priority, sending to a player's client (recorded as his lines) and
 * packets arriving from it.
 */
class StandInProtocolManager implements ProtocolManager {
  private final StandInServer server;
  private final List<PacketListener> listeners = new CopyOnWriteArrayList<>();

  StandInProtocolManager(StandInServer server) {
    this.server = server;
  }

  @Override
  public void addPacketListener(PacketListener listener) {
    listeners.add(listener);
  }

  @Override
  public void removePacketListener(PacketListener listener) {
    listeners.remove(listener);
  }

  @Override
  public PacketContainer createPacket(PacketType type) {
    return new PacketContainer(type);
  }

  /**
   * Hands the event to the listeners of its type by priority; true when one cancelled it.
   */
  private boolean fire(PacketEvent event, boolean sending) {
    List<PacketListener> sorted = new ArrayList<>(listeners);
    sorted.sort(Comparator.comparing(PacketListener::getPriority));
    for (PacketListener l : sorted) {
      if (!l.getTypes().contains(event.getPacketType()) || !l.getPlugin().isEnabled()) {
        continue;
      }
      try {
        if (sending) {
          l.onPacketSending(event);
        } else {
          l.onPacketReceiving(event);
        }
      } catch (Throwable e) {
        server.getLogger().log(Level.SEVERE, "[ProtocolLib] Unhandled exception in packet listener of "
            + l.getPlugin().getName() + " for " + event.getPacketType(), e);
      }
    }
    return event.isCancelled();
  }

  @Override
  public void sendServerPacket(Player receiver, PacketContainer packet) {
    if (fire(new PacketEvent(packet, receiver), true)) {
      return;
    }
    // Nothing is written to a network here: the packet only becomes a recorded line for the
    // player. ProtocolLib writes it to his connection once the listeners let it through.
    StandInPlayer player = (StandInPlayer) receiver;
    if (packet.getType() == PacketType.Play.Server.OPEN_SIGN_EDITOR) {
      BlockPosition pos = packet.getBlockPositionModifier().read(0);
      player.signEditor = pos;
      server.emit(player.getName(), "SIGN-EDITOR", pos.getX() + " " + pos.getY() + " " + pos.getZ());
    } else {
      server.emit(player.getName(), "PACKET", packet.toString());
    }
  }

  @Override
  public void receiveClientPacket(Player sender, PacketContainer packet, boolean filters) {
    if (filters && fire(new PacketEvent(packet, sender), false)) {
      return;
    }
    // Once the listeners let it through, the packet is only logged here. ProtocolLib hands it on
    // to the server's own packet handling.
    server.getLogger().fine("[ProtocolLib] " + sender.getName() + " sent " + packet);
  }

  /**
   * The client sends the sign-update packet for the sign editor opened last (or the block at
   * his feet): four lines. True when a listener cancelled it.
   */
  boolean receiveSignUpdate(StandInPlayer player, String[] lines) {
    String[] four = new String[4];
    for (int i = 0; i < 4; i++) {
      four[i] = i < lines.length ? lines[i] : "";
    }
    BlockPosition pos = player.signEditor;
    if (pos == null) {
      pos = new BlockPosition(player.getLocation().getBlockX(), player.getLocation().getBlockY(),
          player.getLocation().getBlockZ());
    }
    PacketContainer packet = createPacket(PacketType.Play.Client.UPDATE_SIGN);
    packet.getBlockPositionModifier().write(0, pos);
    packet.getStringArrays().write(0, four);
    packet.getBooleans().write(0, true);
    boolean cancelled = fire(new PacketEvent(packet, player), false);
    if (!cancelled) {
      receiveClientPacket(player, packet, false);
    }
    return cancelled;
  }
}
