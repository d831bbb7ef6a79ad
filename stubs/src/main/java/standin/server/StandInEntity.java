// Stand-in Spigot server (standin.server), written for this project's tests and runs.
package standin.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.metadata.MetadataValue;

/**
 * What every entity has: id, place and metadata.
 */
abstract class StandInEntity implements Entity {
  protected final StandInServer server;
  protected final UUID uuid;
  protected Location location;
  private final Map<String, List<MetadataValue>> metadata = new ConcurrentHashMap<>();

  StandInEntity(StandInServer server, UUID uuid, Location location) {
    this.server = server;
    this.uuid = uuid;
    this.location = location;
  }

  @Override
  public UUID getUniqueId() {
    return uuid;
  }

  @Override
  public Location getLocation() {
    return location.clone();
  }

  @Override
  public void setMetadata(String key, MetadataValue value) {
    List<MetadataValue> values = metadata.computeIfAbsent(key, k -> new ArrayList<>());
    synchronized (values) {
      values.removeIf(v -> v.getOwningPlugin() == value.getOwningPlugin());
      values.add(value);
    }
  }

  @Override
  public List<MetadataValue> getMetadata(String key) {
    List<MetadataValue> values = metadata.get(key);
    if (values == null) {
      return new ArrayList<>();
    }
    synchronized (values) {
      return new ArrayList<>(values);
    }
  }

  @Override
  public boolean hasMetadata(String key) {
    return !getMetadata(key).isEmpty();
  }
}
