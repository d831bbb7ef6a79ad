// Stand-in for the FastLogin plug-in, written for this project's tests and runs.
package standin.server;

import com.github.games647.fastlogin.core.hooks.AuthPlugin;

import java.util.Set;
import java.util.UUID;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * FastLogin: players it has verified as premium (--premium, or marked by /fastlogin premium)
 * get the "fastlogin" metadata at login, and at join are handed to the login plug-in's hook:
 * forceLogin when registered, else forceRegister.
 */
public class FastLoginStandIn extends JavaPlugin implements Listener {
  private final Core core = new Core();

  /**
   * FastLogin's core, where the login plug-in installs its hook.
   */
  public static class Core {
    private volatile AuthPlugin<Player> hook;

    @SuppressWarnings("unchecked")
    public void setAuthPluginHook(AuthPlugin<?> authPlugin) {
      this.hook = (AuthPlugin<Player>) authPlugin;
    }

    public AuthPlugin<Player> getAuthPluginHook() {
      return hook;
    }
  }

  public Object getCore() {
    return core;
  }

  private Set<String> premium() {
    return ((StandInServer) getServer()).getOptions().premium;
  }

  private boolean isPremium(String name) {
    return premium().stream().anyMatch(n -> n.equalsIgnoreCase(name));
  }

  @Override
  public void onEnable() {
    getServer().getPluginManager().registerEvents(this, this);
  }

  @EventHandler(priority = EventPriority.LOWEST)
  public void onLogin(PlayerLoginEvent event) {
    if (isPremium(event.getPlayer().getName())) {
      event.getPlayer().setMetadata("fastlogin", new FixedMetadataValue(this, true));
    }
  }

  @EventHandler(priority = EventPriority.MONITOR)
  public void onJoin(PlayerJoinEvent event) {
    Player player = event.getPlayer();
    if (!isPremium(player.getName())) {
      return;
    }
    StandInServer server = (StandInServer) getServer();
    getServer().getScheduler().runTaskAsynchronously(this, () -> {
      AuthPlugin<Player> hook = core.getAuthPluginHook();
      if (hook == null) {
        server.emit(player.getName(), "FASTLOGIN", "no login plugin hooked");
        return;
      }
      try {
        if (hook.isRegistered(player.getName())) {
          server.emit(player.getName(), "FASTLOGIN", "forceLogin -> " + hook.forceLogin(player));
        } else {
          String password = UUID.randomUUID().toString().substring(0, 12);
          server.emit(player.getName(), "FASTLOGIN", "forceRegister -> " + hook.forceRegister(player, password));
        }
      } catch (Exception e) {
        server.emit(player.getName(), "FASTLOGIN", "hook failed: " + e);
      }
    });
  }

  /**
   * /fastlogin premium &lt;player&gt;: marks the player premium from now on.
   */
  @Override
  public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
    if (args.length == 2 && args[0].equalsIgnoreCase("premium")) {
      premium().add(args[1]);
      sender.sendMessage("[FastLogin] " + args[1] + " is now marked as premium");
      return true;
    }
    return false;
  }
}
