// Stand-in for the Floodgate API (org.geysermc.floodgate), written for this project's tests and runs.
package org.geysermc.floodgate.api;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Which connected players came in from Bedrock through Geyser.
 */
public class FloodgateApi {
  private static FloodgateApi instance;
  private final Set<UUID> bedrockPlayers = ConcurrentHashMap.newKeySet();

  /**
   * The API of the running Floodgate; null while Floodgate is not loaded.
   */
  public static FloodgateApi getInstance() {
    return instance;
  }

  /**
   * Set by Floodgate when it loads; null when it unloads.
   */
  public static void setInstance(FloodgateApi api) {
    instance = api;
  }

  public boolean isFloodgatePlayer(UUID uuid) {
    return bedrockPlayers.contains(uuid);
  }

  /**
   * Marks (or unmarks) a connection as Bedrock; Floodgate calls it as the player logs in.
   */
  public void setBedrockPlayer(UUID uuid, boolean bedrock) {
    if (bedrock) {
      bedrockPlayers.add(uuid);
    } else {
      bedrockPlayers.remove(uuid);
    }
  }
}
