/*
 * Starts and stops the plug-in inside StandInServer on different databases and checks the outcome
 * on disk and in MariaDB. The first test starts with no config, then writes a partial config over
 * the same directory and restarts to see the missing keys filled with defaults. The second points
 * MySQL at a port with no server, so the plug-in disables itself. The third registers and logs in
 * on MariaDB and reads the tables and processlist directly through count.
 */
package dev.zentetix.crafterslogin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;

import standin.server.Options;
import standin.server.StandInPlayer;
import standin.server.StandInServer;

/**
 * The plug-in's start (config written and completed, H2 by default, MySQL by database.type, a
 * failed database disabling it) and stop, and the account commands on MariaDB.
 */
class AccountStorageTest extends AccountTestSupport {

  @Test
  void startWritesTheConfigAndCompletesAnOldOne() throws Exception {
    // The plug-in's folder inside the test directory; the H2 file found there shows that H2 is
    // used when no type is configured.
    Path data = dir.resolve("plugins/CraftersLogin");
    // Started with default Options and no config file, so the plug-in writes its own default
    // files.
    server = StandInServer.start(dir, new Options());
    assertTrue(Bukkit.getPluginManager().isPluginEnabled("CraftersLogin"));
    assertTrue(Files.exists(data.resolve("config.yml")));
    assertTrue(Files.exists(data.resolve("messages.yml")));
    assertTrue(Files.exists(data.resolve("crafterslogin.mv.db")));
    server.join("Alice", "10.0.0.1");
    expect("Alice", "Please register with /register");
    // The server is stopped before config.yml is overwritten, so the next start reads the changed
    // file.
    server.stop();

    // A config of an older version keeps its values; the keys it lacks read their defaults.
    Files.writeString(data.resolve("config.yml"), "database:\n  type: h2\nsecurity:\n  max-concurrent-per-ip: 2\n");
    server = StandInServer.start(dir, new Options());
    var config = plugin().getConfig();
    assertEquals(2, config.getInt("security.max-concurrent-per-ip"));
    assertEquals("mysql", config.getString("database.migration-target.type"));
    assertEquals(3306, config.getInt("database.migration-target.mysql.port"));
    assertEquals("1ttKrKwS", config.getString("updates.modrinth-project"));
    assertEquals(List.of("RU", "CN"), config.getStringList("security.geo-ip.blocked-countries"));
    assertTrue(config.getBoolean("security.block-pwned-passwords"));
  }

  @Test
  void aDatabaseThatCannotConnectDisablesThePlugin() throws Exception {
    // No server is expected on port 1, and the 500 ms pool timeout keeps the failing start short.
    start(Map.of("database.type", "mysql", "database.mysql.host", "127.0.0.1", "database.mysql.port", 1,
        "database.mysql.pool.connection-timeout", 500));
    assertFalse(Bukkit.getPluginManager().isPluginEnabled("CraftersLogin"));
    StandInPlayer alice = server.join("Alice", "10.0.0.1");
    // With the plug-in disabled, its commands are unknown to the server.
    run(alice, "register " + PASSWORD + " " + PASSWORD, "Unknown command");
  }

  @Test
  void accountsOnMariaDbAndStopClosesTheConnections() throws Exception {
    freshDatabase("cl_test_main");
    // A mutable copy so that database.type can be added to the connection keys.
    Map<String, Object> config = new HashMap<>(mysql("database.mysql", "cl_test_main"));
    config.put("database.type", "mysql");
    start(config);
    StandInPlayer alice = registered("Alice", "10.0.0.1", PASSWORD);
    server.quit(alice);
    alice = server.join("Alice", "10.0.0.2");
    run(alice, "login Wrong#1", "Wrong password.");
    run(alice, "login " + PASSWORD, "You are now logged in.");
    console("cl accounts", "Registered accounts: 1");
    // Read with the test's own connection, straight from the plug-in's table in MariaDB.
    assertEquals(1, count("SELECT COUNT(*) FROM cl_test_main.crafterslogin_accounts WHERE username = 'Alice'"));

    server.stop();
    // After stop no session is left on cl_test_main; the count query's own connection has no
    // default database, so it does not count itself.
    assertEquals(0, count("SELECT COUNT(*) FROM information_schema.processlist WHERE db = 'cl_test_main'"));
  }

  /**
   * Runs a query that returns one value on a new connection with no default database and gives
   * back the first column of the first row.
   */
  private static int count(String sql) throws Exception {
    try (Connection conn = DriverManager.getConnection(MARIADB, DB_USER, DB_USER);
         ResultSet rs = conn.createStatement().executeQuery(sql)) {
      rs.next();
      return rs.getInt(1);
    }
  }
}
