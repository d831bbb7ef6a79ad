// Stand-in for the CraftersStaff plug-in, written for this project's tests and runs.
package standin.server;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * CraftersStaff: keeps each player's staff mode and vanish (from --staff and --vanished when he
 * first joins) and answers its Synergy API to callers holding the secret (--staff-secret).
 */
public class CraftersStaffStandIn extends JavaPlugin implements Listener {
  private final SynergyApi api = new SynergyApi();

  /**
   * The Synergy API: staff mode and vanish per player; every change is shown as his line.
   */
  public class SynergyApi {
    private final Map<UUID, Boolean> staffMode = new ConcurrentHashMap<>();
    private final Map<UUID, Boolean> vanish = new ConcurrentHashMap<>();

    public boolean isStaffModeActive(Player player) {
      return staffMode.getOrDefault(player.getUniqueId(), false);
    }

    public boolean isVanishActive(Player player) {
      return vanish.getOrDefault(player.getUniqueId(), false);
    }

    public void enableStaffMode(Player player) {
      change(staffMode, player, true, "staff mode");
    }

    public void disableStaffMode(Player player) {
      change(staffMode, player, false, "staff mode");
    }

    public void enableVanish(Player player) {
      change(vanish, player, true, "vanish");
    }

    public void disableVanish(Player player) {
      change(vanish, player, false, "vanish");
    }

    private void change(Map<UUID, Boolean> state, Player player, boolean on, String what) {
      state.put(player.getUniqueId(), on);
      ((StandInServer) getServer()).emit(player.getName(), "CRAFTERSSTAFF", what + (on ? " on" : " off"));
    }
  }

  /**
   * The API for the right secret, else null.
   */
  public Object getSynergyApi(String secret) {
    return ((StandInServer) getServer()).getOptions().staffSecret.equals(secret) ? api : null;
  }

  @Override
  public void onEnable() {
    getServer().getPluginManager().registerEvents(this, this);
  }

  @EventHandler(priority = EventPriority.LOWEST)
  public void onJoin(PlayerJoinEvent event) {
    Options options = ((StandInServer) getServer()).getOptions();
    String name = event.getPlayer().getName();
    UUID uuid = event.getPlayer().getUniqueId();
    api.staffMode.putIfAbsent(uuid, options.staff.stream().anyMatch(n -> n.equalsIgnoreCase(name)));
    api.vanish.putIfAbsent(uuid, options.vanished.stream().anyMatch(n -> n.equalsIgnoreCase(name)));
  }
}
