// Stand-in Spigot server (standin.server), written for this project's tests and runs.
package standin.server;

import com.comphenix.protocol.ProtocolLibrary;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.plugin.PluginDescriptionFile;

/**
 * The plug-ins the stand-in server brings itself: ProtocolLib always, PlaceholderAPI,
 * FastLogin, floodgate and CraftersStaff when the options name them.
 */
final class BuiltinPlugins {
  private BuiltinPlugins() {
  }

  static List<StandInServer.Candidate> candidates(Options options) {
    ClassLoader cl = BuiltinPlugins.class.getClassLoader();
    List<StandInServer.Candidate> out = new ArrayList<>();
    // ProtocolLib is added whatever the options say, whereas a real server loads it only when its
    // jar is installed.
    out.add(candidate("ProtocolLib", ProtocolLibStandIn.class, cl));
    if (options.has("PlaceholderAPI")) {
      out.add(candidate("PlaceholderAPI", PlaceholderApiStandIn.class, cl));
    }
    if (options.has("FastLogin")) {
      StandInServer.Candidate c = candidate("FastLogin", FastLoginStandIn.class, cl);
      c.description().getCommands().put("fastlogin", Map.of("usage", "/fastlogin premium <player>"));
      out.add(c);
    }
    if (options.has("floodgate")) {
      out.add(candidate("floodgate", FloodgateStandIn.class, cl));
    }
    if (options.has("CraftersStaff")) {
      out.add(candidate("CraftersStaff", CraftersStaffStandIn.class, cl));
    }
    return out;
  }

  private static StandInServer.Candidate candidate(String name, Class<?> main, ClassLoader cl) {
    PluginDescriptionFile d = new PluginDescriptionFile(name, "stand-in", main.getName());
    return new StandInServer.Candidate(d, cl, "stand-in " + name);
  }

  static StandInProtocolManager protocolManager() {
    return (StandInProtocolManager) ProtocolLibrary.getProtocolManager();
  }
}
