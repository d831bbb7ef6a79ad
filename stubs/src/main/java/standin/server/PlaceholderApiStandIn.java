// Stand-in for the PlaceholderAPI plug-in, written for this project's tests and runs.
package standin.server;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * PlaceholderAPI: holds the registered expansions while enabled.
 */
public class PlaceholderApiStandIn extends JavaPlugin {
  @Override
  public void onDisable() {
    PlaceholderAPI.unregisterAll(false);
  }
}
