// Stand-in Spigot server (standin.server): its console start, written for this project's tests and runs.
package standin.server;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/**
 * Starts a stand-in server in a folder and reads lines from standard input; every line a player
 * or the console receives is printed, tagged with the player.
 */
public final class ServerMain {
  private static final String HELP = String.join("\n",
      "Lines (names are player names; \"console\" is the server console):",
      "  join <name> <ip>                 connect (pre-login, login, join)",
      "  quit <name>                      disconnect",
      "  chat <name> <message>            chat",
      "  cmd <name> <command line>        run a command as the player (with or without /)",
      "  console <command line>           run a command on the console",
      "  tab <name|console> <line>        tab completions for a partial command line",
      "  move <name> [x y z]              walk (to x y z, else one block east)",
      "  interact <name>                  right-click the block below",
      "  drop <name>                      drop the held item",
      "  pickup <name> [material]         pick up an item (STONE by default)",
      "  click <name> <slot>              click a raw slot of the open inventory",
      "  close <name>                     close the open inventory",
      "  respawn <name>                   respawn",
      "  op <name> | deop <name>          operator on / off",
      "  perm <name> <permission> true|false|unset",
      "  msg <name> <channel> <field>...  plugin message from the proxy, each field a writeUTF string;",
      "                                   {uuid} {name} {ip} are the player's",
      "  rawmsg <name> <channel> <text>   plugin message whose bytes are the text (e.g. AUTH_STATUS:{uuid}:true)",
      "  forward <name> <secret> [ip]     Velocity modern-forwarding data (velocity:player-info), signed",
      "  sign <name> <l1>|<l2>|<l3>|<l4>  the player's sign editor is done with these lines",
      "  papi <name> <text>               PlaceholderAPI fills in %placeholders% for the player",
      "  wait <ticks>                     let ticks pass (20 a second)",
      "  stop                             disable the plug-ins and exit",
      "Start: java -cp <classpath> standin.server.ServerMain [--dir D] [--with FastLogin,floodgate,CraftersStaff,PlaceholderAPI]",
      "       [--bedrock n1,n2] [--staff n] [--vanished n] [--premium n] [--staff-secret S] [--version V] [--no-classpath-plugins]");

  private ServerMain() {
  }

  public static void main(String[] args) throws IOException {
    Options options = new Options();
    String[] rest = options.parse(args);
    options.print = true;
    Path dir = Path.of(".");
    for (int i = 0; i < rest.length; i++) {
      if (rest[i].equals("--dir") && i + 1 < rest.length) {
        dir = Path.of(rest[++i]);
      } else {
        System.err.println("Unknown argument " + rest[i] + "\n" + HELP);
        System.exit(2);
      }
    }
    StandInServer server = StandInServer.start(dir, options);
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
    String line;
    boolean go = true;
    while (go && (line = in.readLine()) != null) {
      line = line.stripLeading();
      if (line.isBlank() || line.startsWith("#")) {
        continue;
      }
      try {
        go = handle(server, line);
      } catch (RuntimeException e) {
        System.out.println("[CONSOLE] ERROR " + e.getMessage());
      }
    }
    server.stop();
    System.exit(0);
  }

  private static Player player(StandInServer server, String name) {
    Player p = server.getPlayerExact(name);
    if (p == null) {
      throw new IllegalArgumentException(name + " is not online");
    }
    return p;
  }

  private static boolean handle(StandInServer server, String line) {
    String[] w = line.split(" ");
    String rest2 = w.length > 2 ? line.split(" ", 3)[2] : "";
    String rest1 = w.length > 1 ? line.split(" ", 2)[1] : "";
    switch (w[0].toLowerCase()) {
      case "help" -> System.out.println(HELP);
      case "join" -> server.join(w[1], w[2]);
      case "quit" -> server.quit(player(server, w[1]));
      case "chat" -> server.chat(player(server, w[1]), rest2);
      case "cmd" -> server.command(player(server, w[1]), rest2.startsWith("/") ? rest2.substring(1) : rest2);
      case "console" -> server.console(rest1);
      case "tab" -> {
        var sender = w[1].equalsIgnoreCase("console") ? server.getConsoleSender() : player(server, w[1]);
        String partial = rest2.startsWith("/") ? rest2.substring(1) : rest2;
        System.out.println("[" + sender.getName() + "] TAB " + server.tabComplete(sender, partial));
      }
      case "move" -> {
        Player p = player(server, w[1]);
        if (w.length >= 5) {
          server.move(p, Double.parseDouble(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4]));
        } else {
          server.move(p, p.getLocation().getX() + 1, p.getLocation().getY(), p.getLocation().getZ());
        }
      }
      case "interact" -> server.interact(player(server, w[1]));
      case "drop" -> server.drop(player(server, w[1]));
      case "pickup" -> server.pickup(player(server, w[1]),
          w.length > 2 ? Material.valueOf(w[2].toUpperCase()) : Material.STONE);
      case "click" -> server.click(player(server, w[1]), Integer.parseInt(w[2]));
      case "close" -> server.close(player(server, w[1]));
      case "respawn" -> server.respawn(player(server, w[1]));
      case "op" -> server.setOp(w[1], true);
      case "deop" -> server.setOp(w[1], false);
      case "perm" -> server.setPermission(w[1], w[2], w[3].equalsIgnoreCase("unset") ? null : Boolean.parseBoolean(w[3]));
      case "msg" -> {
        Player p = player(server, w[1]);
        server.pluginMessage(p, w[2], utfFields(p, Arrays.copyOfRange(w, 3, w.length)));
      }
      case "rawmsg" -> {
        Player p = player(server, w[1]);
        String text = line.split(" ", 4).length > 3 ? line.split(" ", 4)[3] : "";
        server.pluginMessage(p, w[2], fill(p, text).getBytes(StandardCharsets.UTF_8));
      }
      case "forward" -> {
        Player p = player(server, w[1]);
        String ip = w.length > 3 ? w[3] : p.getAddress().getAddress().getHostAddress();
        server.pluginMessage(p, "velocity:player-info", forwardingData(p, w[2], ip));
      }
      case "sign" -> server.sign(player(server, w[1]), rest2.split("\\|", -1));
      case "papi" -> server.placeholder(w[1], rest2);
      case "wait" -> server.tick(Long.parseLong(w[1]));
      case "stop" -> {
        return false;
      }
      default -> System.out.println("[CONSOLE] ERROR unknown line \"" + line + "\"; type help");
    }
    return true;
  }

  private static String fill(Player p, String text) {
    return text.replace("{uuid}", p.getUniqueId().toString()).replace("{name}", p.getName())
        .replace("{ip}", p.getAddress().getAddress().getHostAddress());
  }

  private static byte[] utfFields(Player p, String[] fields) {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (DataOutputStream out = new DataOutputStream(bytes)) {
      for (String f : fields) {
        out.writeUTF(fill(p, f));
      }
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
    return bytes.toByteArray();
  }

  /**
   * What Velocity sends a backend for modern forwarding: HMAC-SHA256 of the rest, then version
   * 1, address, UUID, name and no properties (VarInt-prefixed UTF-8 strings).
   */
  private static byte[] forwardingData(Player p, String secret, String ip) {
    ByteArrayOutputStream data = new ByteArrayOutputStream();
    try (DataOutputStream out = new DataOutputStream(data)) {
      writeVarInt(out, 1);
      writeString(out, ip);
      out.writeLong(p.getUniqueId().getMostSignificantBits());
      out.writeLong(p.getUniqueId().getLeastSignificantBits());
      writeString(out, p.getName());
      writeVarInt(out, 0);
      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
      byte[] signed = data.toByteArray();
      ByteArrayOutputStream all = new ByteArrayOutputStream();
      all.write(mac.doFinal(signed));
      all.write(signed);
      return all.toByteArray();
    } catch (IOException | java.security.GeneralSecurityException e) {
      throw new IllegalStateException(e);
    }
  }

  private static void writeVarInt(DataOutputStream out, int value) throws IOException {
    while ((value & ~0x7F) != 0) {
      out.writeByte((value & 0x7F) | 0x80);
      value >>>= 7;
    }
    out.writeByte(value);
  }

  private static void writeString(DataOutputStream out, String s) throws IOException {
    byte[] b = s.getBytes(StandardCharsets.UTF_8);
    writeVarInt(out, b.length);
    out.write(b);
  }
}
