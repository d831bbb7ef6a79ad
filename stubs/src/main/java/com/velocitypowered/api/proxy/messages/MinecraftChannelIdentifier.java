// Stand-in for the Velocity API (com.velocitypowered.api), written for this project's tests and runs.
package com.velocitypowered.api.proxy.messages;

import java.util.Objects;

/**
 * A {@code namespace:name} channel, as Minecraft 1.13 and later name them.
 */
public final class MinecraftChannelIdentifier implements ChannelIdentifier {

  private final String namespace;
  private final String name;

  private MinecraftChannelIdentifier(String namespace, String name) {
    this.namespace = namespace;
    this.name = name;
  }

  public static MinecraftChannelIdentifier create(String namespace, String name) {
    if (namespace == null || namespace.isEmpty() || name == null || name.isEmpty()) {
      throw new IllegalArgumentException("namespace and name must not be empty");
    }
    return new MinecraftChannelIdentifier(namespace, name);
  }

  @Override
  public String getId() {
    return namespace + ":" + name;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof MinecraftChannelIdentifier other
        && namespace.equals(other.namespace) && name.equals(other.name);
  }

  @Override
  public int hashCode() {
    return Objects.hash(namespace, name);
  }

  @Override
  public String toString() {
    return getId();
  }
}
