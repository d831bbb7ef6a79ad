// Stand-in Spigot server (standin.server), written for this project's tests and runs.
package standin.server;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;

import com.comphenix.protocol.wrappers.BlockPosition;

/**
 * A connected player. Whatever his client would show (chat, titles, action bar, sounds, kicks,
 * teleports, inventories, plugin messages) is recorded as a line of his.
 */
public class StandInPlayer extends StandInEntity implements Player {
  private final String name;
  private final InetSocketAddress address;
  private final StandInInventory inventory;
  private final Map<UUID, Set<Plugin>> hidden = new ConcurrentHashMap<>();
  private volatile View openView;
  private volatile boolean online = true;
  /** Where the sign editor was last opened for him (ProtocolLib stand-in). */
  volatile BlockPosition signEditor;

  StandInPlayer(StandInServer server, String name, UUID uuid, InetSocketAddress address,
      Location location) {
    super(server, uuid, location);
    this.name = name;
    this.address = address;
    this.inventory = StandInInventory.ofPlayer();
  }

  private void show(String kind, String text) {
    server.emit(name, kind, text);
  }

  void setOnline(boolean online) {
    this.online = online;
  }

  void setLocation(Location location) {
    this.location = location.clone();
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public InetSocketAddress getAddress() {
    return online ? address : null;
  }

  @Override
  public boolean isOnline() {
    return online;
  }

  @Override
  public Player getPlayer() {
    return online ? this : null;
  }

  @Override
  public void sendMessage(String message) {
    show("MSG", message);
  }

  @Override
  public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
    show("TITLE", (title == null ? "" : title) + " | " + (subtitle == null ? "" : subtitle));
  }

  @Override
  public void playSound(Location at, Sound sound, float volume, float pitch) {
    // The location, volume and pitch are ignored here; only the sound's name is recorded.
    show("SOUND", sound.name());
  }

  @Override
  public Spigot spigot() {
    return new Spigot() {
      @Override
      public void sendMessage(BaseComponent... components) {
        sendMessage(ChatMessageType.CHAT, components);
      }

      @Override
      public void sendMessage(ChatMessageType position, BaseComponent... components) {
        String text = BaseComponent.toLegacyText(components);
        show(position == ChatMessageType.ACTION_BAR ? "ACTIONBAR" : "MSG", text);
      }
    };
  }

  /**
   * Shows the kick screen and ends the connection (the quit event follows). Off the main
   * thread, the kick is moved onto it.
   */
  @Override
  public void kickPlayer(String message) {
    // Spigot's async catcher throws an IllegalStateException for a kick off the main thread; this
    // stub logs a warning and reruns the kick there instead.
    if (!server.isPrimaryThread()) {
      server.getLogger().warning("Asynchronous kick of " + name + " on " + Thread.currentThread().getName()
          + ": moved to the main thread");
      server.runOnMain(() -> kickPlayer(message));
      return;
    }
    if (!online) {
      return;
    }
    show("KICK", message == null ? "" : message);
    server.disconnect(this);
  }

  @Override
  public boolean teleport(Location to) {
    if (to == null || to.getWorld() == null) {
      throw new IllegalArgumentException("location or its world is null");
    }
    // Unlike Bukkit, no PlayerTeleportEvent is called, so no plug-in can cancel or redirect the
    // teleport, and the result is always true.
    location = to.clone();
    show("TELEPORT", String.format("%s %.2f %.2f %.2f", to.getWorld().getName(), to.getX(), to.getY(), to.getZ()));
    return true;
  }

  @Override
  public void sendBlockChange(Location at, BlockData block) {
    show("BLOCK", at.getBlockX() + " " + at.getBlockY() + " " + at.getBlockZ() + " " + block.getMaterial());
  }

  @Override
  public void sendSignChange(Location at, String[] lines) {
    show("SIGN-TEXT", at.getBlockX() + " " + at.getBlockY() + " " + at.getBlockZ() + " " + String.join("|", lines));
  }

  @Override
  public void hidePlayer(Plugin plugin, Player other) {
    if (other == this) {
      return;
    }
    Set<Plugin> by = hidden.computeIfAbsent(other.getUniqueId(), k -> ConcurrentHashMap.newKeySet());
    if (by.isEmpty()) {
      show("HIDE", other.getName());
    }
    by.add(plugin);
  }

  @Override
  public void showPlayer(Plugin plugin, Player other) {
    Set<Plugin> by = hidden.get(other.getUniqueId());
    if (by != null && by.remove(plugin) && by.isEmpty()) {
      hidden.remove(other.getUniqueId());
      show("SHOW", other.getName());
    }
  }

  @Override
  public PlayerInventory getInventory() {
    return inventory;
  }

  public InventoryView getOpenInventory() {
    View view = openView;
    return view != null ? view : new View(inventory, this);
  }

  /**
   * Opens the inventory unless a handler cancels InventoryOpenEvent; an open one is closed
   * first.
   */
  @Override
  public InventoryView openInventory(Inventory top) {
    View view = new View((StandInInventory) top, this);
    InventoryOpenEvent open = new InventoryOpenEvent(view);
    server.getPluginManager().callEvent(open);
    if (open.isCancelled()) {
      show("INVENTORY-OPEN-CANCELLED", ((StandInInventory) top).getTitle());
      return null;
    }
    if (openView != null) {
      closeInventory();
    }
    openView = view;
    StandInInventory inv = (StandInInventory) top;
    show("INVENTORY-OPEN", ChatColor.stripColor(inv.getTitle()) + " (" + inv.getSize() + " slots) " + inv.describe());
    return view;
  }

  @Override
  public void closeInventory() {
    View view = openView;
    if (view == null) {
      return;
    }
    server.getPluginManager().callEvent(new InventoryCloseEvent(view));
    if (openView == view) {
      openView = null;
    }
    show("INVENTORY-CLOSE", ChatColor.stripColor(view.top.getTitle()));
  }

  /** The open chest view, or null while only his own inventory is shown. */
  View openView() {
    return openView;
  }

  @Override
  public boolean hasPermission(String permission) {
    return server.hasPermission(this, permission);
  }

  @Override
  public boolean isOp() {
    return server.isOp(uuid);
  }

  @Override
  public void sendPluginMessage(Plugin source, String channel, byte[] message) {
    if (!source.isEnabled()) {
      throw new IllegalArgumentException("Plugin must be enabled to send messages");
    }
    if (!server.getMessenger().isOutgoingChannelRegistered(source, channel)) {
      throw new IllegalArgumentException("Plugin not registered to send on channel " + channel);
    }
    if (online) {
      show("PLUGIN-MESSAGE", channel + " " + StandInMessenger.decode(message));
      server.recordPluginMessage(this, channel, message);
    }
  }

  @Override
  public String toString() {
    return "StandInPlayer{name=" + name + "}";
  }

  /**
   * An open inventory view: the chest on top, his own inventory below.
   */
  static final class View implements InventoryView {
    final StandInInventory top;
    private final StandInPlayer player;

    View(StandInInventory top, StandInPlayer player) {
      this.top = top;
      this.player = player;
    }

    @Override
    public Inventory getTopInventory() {
      return top;
    }

    @Override
    public Inventory getBottomInventory() {
      return player.inventory;
    }

    @Override
    public HumanEntity getPlayer() {
      return player;
    }
  }
}
