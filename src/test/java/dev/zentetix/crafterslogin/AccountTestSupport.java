package dev.zentetix.crafterslogin;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import dev.zentetix.crafterslogin.models.PlayerAccount;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.bukkit.entity.Player;

/**
 * Helpers of the account and admin tests: a command with the reply it must bring, the stored
 * account, and MariaDB databases of their own.
 */
abstract class AccountTestSupport extends PluginTest {

  /** The MariaDB the tests use (user and password are the same). */
  static final String MARIADB = "jdbc:mysql://127.0.0.1:3306/";
  static final String DB_USER = "crafterslogin";
  /** The password the tests register with (one no other test lists as leaked). */
  static final String PASSWORD = "Zx#acct-pw-9";

  /** Forgets what the player has seen, runs the command and waits for a line holding text. */
  String run(Player player, String line, String text) {
    server.clearReceived(player.getName());
    server.command(player, line);
    return await(player.getName(), text);
  }

  /** The same, for a console command. */
  String console(String line, String text) {
    server.clearReceived("CONSOLE");
    server.console(line);
    return await("CONSOLE", text);
  }

  /** Waits up to 10 s for a line holding text that the player (or CONSOLE) received. */
  String await(String name, String text) {
    String found = server.awaitLine(name, text, 200);
    assertNotNull(found, name + " never received \"" + text + "\", only " + server.received(name));
    return found;
  }

  Optional<PlayerAccount> account(String name) throws SQLException {
    return plugin().getDatabase().getAccountByUsername(name);
  }

  /** Drops and creates a MariaDB database. */
  static void freshDatabase(String name) throws SQLException {
    try (Connection conn = DriverManager.getConnection(MARIADB, DB_USER, DB_USER);
         Statement st = conn.createStatement()) {
      st.execute("DROP DATABASE IF EXISTS " + name);
      st.execute("CREATE DATABASE " + name);
    }
  }

  /** Config keys pointing the section (database.mysql or database.migration-target.mysql) at db. */
  static Map<String, Object> mysql(String section, String db) {
    Map<String, Object> keys = new HashMap<>();
    keys.put(section + ".host", "127.0.0.1");
    keys.put(section + ".name", db);
    keys.put(section + ".username", DB_USER);
    keys.put(section + ".password", DB_USER);
    keys.put(section + ".pool.minimum-idle", 1);
    return keys;
  }
}
