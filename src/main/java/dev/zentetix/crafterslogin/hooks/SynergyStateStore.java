package dev.zentetix.crafterslogin.hooks;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Remembers which CraftersStaff modes a player had at join, while they are suspended during
 * authentication, so they can be restored after login.
 */
public class SynergyStateStore {

  private final Map<UUID, StaffState> states = new ConcurrentHashMap<>();

  /**
   * A second store for the same player replaces the first.
   */
  public void store(UUID uuid, boolean wasStaffMode, boolean wasVanished) {
    states.put(uuid, new StaffState(wasStaffMode, wasVanished));
  }

  /**
   * One-shot read: returns null when nothing is stored, and the entry is gone afterwards.
   */
  public StaffState getAndRemove(UUID uuid) {
    return states.remove(uuid);
  }

  public void remove(UUID uuid) {
    states.remove(uuid);
  }

  /**
   * The modes a player had before they were suspended.
   */
  public static class StaffState {
    public final boolean wasStaffMode;
    public final boolean wasVanished;

    public StaffState(boolean wasStaffMode, boolean wasVanished) {
      this.wasStaffMode = wasStaffMode;
      this.wasVanished = wasVanished;
    }

    public boolean needsRestore() {
      return wasStaffMode || wasVanished;
    }
  }
}
