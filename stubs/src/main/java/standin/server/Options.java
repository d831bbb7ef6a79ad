// Stand-in Spigot server (standin.server), written for this project's tests and runs.
package standin.server;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * How a stand-in server starts: which optional plug-ins are present, who is a Bedrock, staff,
 * vanished or premium player, and whether lines are printed.
 */
public class Options {
  /** Optional plug-ins present: FastLogin, floodgate, CraftersStaff, PlaceholderAPI. */
  public final Set<String> with = new LinkedHashSet<>();
  /** Names Floodgate reports as Bedrock players. */
  public final Set<String> bedrock = new LinkedHashSet<>();
  /** Names in CraftersStaff's staff mode when they join. */
  public final Set<String> staff = new LinkedHashSet<>();
  /** Names vanished in CraftersStaff when they join. */
  public final Set<String> vanished = new LinkedHashSet<>();
  /** Names FastLogin has verified as premium. */
  public final Set<String> premium = new LinkedHashSet<>();
  /** The secret CraftersStaff answers its Synergy API for. */
  public String staffSecret = "SYNERGY_SECRET_PLACEHOLDER";
  /** The version the server reports (Velocity forwarding checks it for Paper). */
  public String version = "git-Paper-StandIn (MC: 1.21)";
  /** Print every received line on standard output. */
  public boolean print;
  /** Also enable the plug-ins whose plugin.yml is on the class path. */
  public boolean classpathPlugins = true;

  public Options with(String... names) {
    with.addAll(Arrays.asList(names));
    return this;
  }

  public boolean has(String plugin) {
    return with.stream().anyMatch(p -> p.equalsIgnoreCase(plugin));
  }

  /**
   * Reads --with A,B --bedrock n,m --staff n --vanished n --premium n --staff-secret S
   * --version V --no-classpath-plugins; returns the arguments it did not know.
   */
  public String[] parse(String[] args) {
    java.util.List<String> rest = new java.util.ArrayList<>();
    for (int i = 0; i < args.length; i++) {
      String a = args[i];
      String v = i + 1 < args.length ? args[i + 1] : "";
      switch (a) {
        case "--with" -> with.addAll(split(v));
        case "--bedrock" -> bedrock.addAll(split(v));
        case "--staff" -> staff.addAll(split(v));
        case "--vanished" -> vanished.addAll(split(v));
        case "--premium" -> premium.addAll(split(v));
        case "--staff-secret" -> staffSecret = v;
        case "--version" -> version = v;
        case "--no-classpath-plugins" -> {
          classpathPlugins = false;
          continue;
        }
        default -> {
          rest.add(a);
          continue;
        }
      }
      i++;
    }
    return rest.toArray(new String[0]);
  }

  private static Set<String> split(String list) {
    Set<String> out = new LinkedHashSet<>();
    for (String s : list.split(",")) {
      if (!s.isBlank()) {
        out.add(s.trim());
      }
    }
    return out;
  }
}
