// Stand-in Spigot server (standin.server), written for this project's tests and runs.
package standin.server;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.plugin.messaging.PluginMessageListener;

/**
 * Plugin channels: which plug-in may send on which channel, and the incoming listeners (a
 * channel may have several).
 */
class StandInMessenger implements Messenger {
  private final StandInServer server;
  private final Map<Plugin, Set<String>> outgoing = new ConcurrentHashMap<>();
  private final List<Registration> incoming = new CopyOnWriteArrayList<>();

  private record Registration(Plugin plugin, String channel, PluginMessageListener listener) {
  }

  StandInMessenger(StandInServer server) {
    this.server = server;
  }

  private static void validate(String channel) {
    // Bukkit also requires a namespaced channel name with a colon and maps the reserved names;
    // this stub only checks for null and for a length of 1 to 64.
    if (channel == null || channel.isEmpty() || channel.length() > 64) {
      throw new IllegalArgumentException("Channel name must be 1 to 64 characters: " + channel);
    }
  }

  @Override
  public void registerOutgoingPluginChannel(Plugin plugin, String channel) {
    validate(channel);
    outgoing.computeIfAbsent(plugin, p -> ConcurrentHashMap.newKeySet()).add(channel);
  }

  @Override
  public void unregisterOutgoingPluginChannel(Plugin plugin, String channel) {
    Set<String> channels = outgoing.get(plugin);
    if (channels != null) {
      channels.remove(channel);
    }
  }

  @Override
  public void unregisterOutgoingPluginChannel(Plugin plugin) {
    outgoing.remove(plugin);
  }

  @Override
  public void registerIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener) {
    validate(channel);
    Registration r = new Registration(plugin, channel, listener);
    // Bukkit throws an IllegalArgumentException when the same registration already exists; this
    // stub quietly ignores the duplicate.
    if (!incoming.contains(r)) {
      incoming.add(r);
    }
  }

  @Override
  public void unregisterIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener) {
    incoming.remove(new Registration(plugin, channel, listener));
  }

  @Override
  public void unregisterIncomingPluginChannel(Plugin plugin) {
    incoming.removeIf(r -> r.plugin == plugin);
  }

  @Override
  public boolean isOutgoingChannelRegistered(Plugin plugin, String channel) {
    Set<String> channels = outgoing.get(plugin);
    return channels != null && channels.contains(channel);
  }

  @Override
  public void dispatchIncomingMessage(Player source, String channel, byte[] message) {
    boolean any = false;
    for (Registration r : incoming) {
      if (r.channel.equals(channel) && r.plugin.isEnabled()) {
        any = true;
        try {
          r.listener.onPluginMessageReceived(channel, source, message);
        } catch (Throwable e) {
          server.getLogger().log(Level.SEVERE, "Could not pass incoming plugin message to " + r.plugin.getName(), e);
        }
      }
    }
    if (!any) {
      server.getLogger().info("No listener for plugin message on channel " + channel);
    }
  }

  /**
   * A payload as text: its writeUTF fields when it is made of them only, else the bytes as
   * UTF-8 text when they are printable, else hex.
   */
  static String decode(byte[] data) {
    List<String> fields = new ArrayList<>();
    try {
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
      while (in.available() > 0) {
        fields.add(in.readUTF());
      }
      if (!fields.isEmpty()) {
        return "[" + String.join(", ", fields) + "]";
      }
    } catch (IOException e) {
      // not a list of writeUTF strings
    }
    try {
      String text = StandardCharsets.UTF_8.newDecoder()
          .onMalformedInput(CodingErrorAction.REPORT)
          .decode(ByteBuffer.wrap(data)).toString();
      if (text.chars().noneMatch(c -> c < 0x20 && c != '\n' && c != '\t')) {
        return "\"" + text + "\"";
      }
    } catch (CharacterCodingException e) {
      // binary
    }
    StringBuilder hex = new StringBuilder("0x");
    for (byte b : data) {
      hex.append(String.format("%02x", b));
    }
    return hex.toString();
  }
}
