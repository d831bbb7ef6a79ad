// Stand-in for the ProtocolLib plug-in, written for this project's tests and runs.
package standin.server;

import com.comphenix.protocol.ProtocolLibrary;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * ProtocolLib: sets up the protocol manager when loaded.
 */
public class ProtocolLibStandIn extends JavaPlugin {
  @Override
  public void onLoad() {
    ProtocolLibrary.setProtocolManager(new StandInProtocolManager((StandInServer) getServer()));
  }
}
