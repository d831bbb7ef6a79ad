// Stand-in for the ProtocolLib API (com.comphenix.protocol), written for this project's tests and runs.
package com.comphenix.protocol.events;

import com.comphenix.protocol.PacketType;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import org.bukkit.plugin.Plugin;

/**
 * A packet listener that overrides the sides it wants.
 */
public abstract class PacketAdapter implements PacketListener {
  protected Plugin plugin;
  private final ListenerPriority priority;
  private final Set<PacketType> types;

  public PacketAdapter(Plugin plugin, ListenerPriority listenerPriority, PacketType... types) {
    this.plugin = plugin;
    this.priority = listenerPriority;
    this.types = new LinkedHashSet<>(Arrays.asList(types));
  }

  public PacketAdapter(AdapterParameteters params) {
    this(params.plugin, params.priority, params.types);
  }

  public static AdapterParameteters params() {
    return new AdapterParameteters();
  }

  @Override
  public void onPacketSending(PacketEvent event) {
    throw new IllegalStateException("Override onPacketSending to get notifications of sent packets!");
  }

  @Override
  public void onPacketReceiving(PacketEvent event) {
    throw new IllegalStateException("Override onPacketReceiving to get notifications of received packets!");
  }

  @Override
  public Set<PacketType> getTypes() {
    return types;
  }

  @Override
  public ListenerPriority getPriority() {
    return priority;
  }

  @Override
  public Plugin getPlugin() {
    return plugin;
  }

  /**
   * Builder of the adapter's plugin, priority and types.
   */
  public static class AdapterParameteters {
    private Plugin plugin;
    private ListenerPriority priority = ListenerPriority.NORMAL;
    private PacketType[] types = new PacketType[0];

    public AdapterParameteters plugin(Plugin plugin) {
      this.plugin = plugin;
      return this;
    }

    public AdapterParameteters listenerPriority(ListenerPriority priority) {
      this.priority = priority;
      return this;
    }

    public AdapterParameteters types(PacketType... packets) {
      this.types = packets;
      return this;
    }

    /**
     * Asks for listener calls off the main thread; here every packet listener is called on the
     * thread the packet travels on, never the main thread, so there is nothing to switch.
     */
    public AdapterParameteters optionAsync() {
      return this;
    }
  }
}
