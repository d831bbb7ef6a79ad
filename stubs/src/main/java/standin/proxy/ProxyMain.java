// Stand-in for the Velocity proxy, written for this project's tests and runs.
package standin.proxy;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.UUID;

/**
 * The stand-in proxy's console: {@code ProxyMain [plugin.jar]} runs in the current folder (the
 * plugin's data folder is {@code plugins/<id>}), then takes the lines {@code help} lists.
 */
public final class ProxyMain {

  private static final String HELP = String.join("\n",
      "prelogin <name>                          a player starts connecting",
      "login <name> online|offline [uuid]       he logs in (uuid: offline-mode UUID of the name)",
      "connect <name> <backend>                 he connects to a backend server",
      "backend <name> <channel> <fields...>     his backend sends a plugin message (writeUTF fields)",
      "client <name> <channel> <fields...>      his own client sends one",
      "disconnect <name>                        he leaves",
      "wait <ms>                                pause",
      "stop                                     stop the proxy");

  private ProxyMain() {
  }

  public static void main(String[] args) throws Exception {
    Path jar = args.length > 0 ? Path.of(args[0]) : null;
    StandInProxy proxy = StandInProxy.start(Path.of("").toAbsolutePath(), jar);
    System.out.println("Proxy ready; type help for the lines it takes.");
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
    String line;
    while ((line = in.readLine()) != null) {
      String[] a = line.trim().split("\\s+");
      try {
        switch (a[0]) {
          case "" -> { }
          case "help" -> System.out.println(HELP);
          case "prelogin" -> proxy.preLogin(a[1]);
          case "login" -> {
            if (!a[2].equals("online") && !a[2].equals("offline")) {
              throw new IllegalArgumentException("online or offline, not " + a[2]);
            }
            // Online mode and the UUID come from the typed line here, whereas Velocity decides
            // online mode itself and gets an online player's UUID by authenticating him with
            // Mojang.
            proxy.login(a[1], a[2].equals("online"), a.length > 3 ? UUID.fromString(a[3]) : null);
          }
          case "connect" -> proxy.connect(a[1], a[2]);
          case "backend" -> proxy.backendMessage(a[1], a[2], Arrays.copyOfRange(a, 3, a.length));
          case "client" -> proxy.clientMessage(a[1], a[2], Arrays.copyOfRange(a, 3, a.length));
          case "disconnect" -> proxy.disconnect(a[1]);
          case "wait" -> Thread.sleep(Long.parseLong(a[1]));
          case "stop" -> {
            proxy.stop();
            System.exit(0);
          }
          default -> System.out.println("Unknown line; type help");
        }
      } catch (RuntimeException e) {
        System.out.println("Bad line (" + e + "); type help");
      }
    }
    proxy.stop();
    System.exit(0);
  }
}
