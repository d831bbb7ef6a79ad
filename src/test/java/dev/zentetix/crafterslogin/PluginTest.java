package dev.zentetix.crafterslogin;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import dev.zentetix.crafterslogin.models.PlayerAccount;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.Map;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;
import org.yaml.snakeyaml.Yaml;

import standin.server.Options;
import standin.server.StandInPlayer;
import standin.server.StandInServer;
import standin.web.WebMain;

/**
 * Base of the tests that run the server plug-in in the server stand-in: a fresh server folder per
 * test, config keys set before the start, and the web stand-in for the outside services.
 */
public abstract class PluginTest {

  /** Where the web stand-in reads its data files; tests write the ones they need. */
  protected static final Path WEB_DATA = Path.of("target", "web-data").toAbsolutePath();
  private static boolean webStarted;

  @TempDir
  protected Path dir;
  protected StandInServer server;

  /** Starts the server with these config keys (dotted paths) written before the plug-in loads. */
  protected StandInServer start(Options options, Map<String, Object> config) throws IOException {
    Path data = dir.resolve("plugins/CraftersLogin");
    Files.createDirectories(data);
    try (var in = PluginTest.class.getResourceAsStream("/config.yml")) {
      Map<String, Object> root = new Yaml().load(in);
      config.forEach((key, value) -> put(root, key, value));
      Files.writeString(data.resolve("config.yml"), new Yaml().dump(root));
    }
    server = StandInServer.start(dir, options);
    return server;
  }

  protected StandInServer start(Map<String, Object> config) throws IOException {
    return start(new Options(), config);
  }

  protected CraftersLogin plugin() {
    return CraftersLogin.getInstance();
  }

  /** Waits (at most 10 s) for a line of the player (or CONSOLE) that contains the text. */
  protected String expect(String name, String text) {
    String line = server.awaitLine(name, text, 200);
    assertNotNull(line, () -> name + " never got '" + text + "', got " + server.received(name));
    return line;
  }

  /** Forgets the player's lines, runs his command and waits for a line with the text. */
  protected String run(Player player, String command, String text) {
    server.clearReceived(player.getName());
    server.command(player, command);
    return expect(player.getName(), text);
  }

  /** The same, for a console command. */
  protected String console(String command, String text) {
    server.clearReceived("CONSOLE");
    server.console(command);
    return expect("CONSOLE", text);
  }

  /** The stored account, or null. */
  protected PlayerAccount account(String name) throws SQLException {
    return plugin().getDatabase().getAccountByUsername(name).orElse(null);
  }

  /** Joins, waits for the prompt, registers and waits for the welcome, so he is logged in. */
  protected StandInPlayer registered(String name, String ip, String password) {
    server.clearReceived(name);
    StandInPlayer player = server.join(name, ip);
    expect(name, "/register");
    run(player, "register " + password + " " + password, "registered");
    return player;
  }

  /**
   * Starts the web stand-in once per test run, on 443 and 80 of the address the hosts file gives
   * the outside services.
   */
  protected static synchronized void startWeb() throws Exception {
    Files.createDirectories(WEB_DATA);
    if (!webStarted) {
      Path keys = Path.of("..", "run", "web", "web-keystore.p12").toAbsolutePath();
      String bind = java.net.InetAddress.getByName("api.mojang.com").getHostAddress();
      WebMain.main(new String[] {"--data", WEB_DATA.toString(), "--keystore", keys.toString(), "--bind", bind});
      webStarted = true;
    }
  }

  @SuppressWarnings("unchecked")
  private static void put(Map<String, Object> root, String path, Object value) {
    String[] parts = path.split("\\.");
    Map<String, Object> section = root;
    for (int i = 0; i < parts.length - 1; i++) {
      section = (Map<String, Object>) section.computeIfAbsent(parts[i], k -> new java.util.LinkedHashMap<>());
    }
    section.put(parts[parts.length - 1], value);
  }

  @AfterEach
  void stopServer() {
    if (server != null) {
      server.stop();
    }
  }
}
