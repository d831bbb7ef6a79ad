// Stand-in for the ProtocolLib API (com.comphenix.protocol), written for this project's tests and runs.
package com.comphenix.protocol.wrappers;

import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;

import java.util.UUID;

/**
 * A game profile: id, name and properties.
 */
public class WrappedGameProfile {
  private final UUID uuid;
  private final String name;
  private final Multimap<String, WrappedSignedProperty> properties = LinkedHashMultimap.create();

  public WrappedGameProfile(UUID uuid, String name) {
    this.uuid = uuid;
    this.name = name;
  }

  public UUID getUUID() {
    return uuid;
  }

  public String getName() {
    return name;
  }

  public Multimap<String, WrappedSignedProperty> getProperties() {
    return properties;
  }

  @Override
  public String toString() {
    return name + "/" + uuid;
  }
}
