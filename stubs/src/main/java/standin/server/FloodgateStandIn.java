// Stand-in for the Floodgate plug-in, written for this project's tests and runs.
package standin.server;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.geysermc.floodgate.api.FloodgateApi;

/**
 * Floodgate: marks the connections of the names given as Bedrock players (--bedrock).
 */
public class FloodgateStandIn extends JavaPlugin implements Listener {
  private final FloodgateApi api = new FloodgateApi();

  @Override
  public void onLoad() {
    FloodgateApi.setInstance(api);
  }

  @Override
  public void onEnable() {
    getServer().getPluginManager().registerEvents(this, this);
  }

  @Override
  public void onDisable() {
    FloodgateApi.setInstance(null);
  }

  @EventHandler(priority = EventPriority.LOWEST)
  public void onPreLogin(AsyncPlayerPreLoginEvent event) {
    // Bedrock status comes only from the --bedrock names, matched ignoring case, unlike Floodgate,
    // which knows it from the player's Bedrock connection.
    boolean bedrock = ((StandInServer) getServer()).getOptions().bedrock.stream()
        .anyMatch(n -> n.equalsIgnoreCase(event.getName()));
    api.setBedrockPlayer(event.getUniqueId(), bedrock);
  }

  @EventHandler(priority = EventPriority.MONITOR)
  public void onQuit(PlayerQuitEvent event) {
    api.setBedrockPlayer(event.getPlayer().getUniqueId(), false);
  }
}
