package dev.zentetix.crafterslogin;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

/**
 * Helpers of the account and admin tests: their password, and MariaDB databases of their own.
 */
abstract class AccountTestSupport extends PluginTest {

  /** The MariaDB the tests use (user and password are the same). */
  static final String MARIADB = "jdbc:mysql://127.0.0.1:3306/";
  static final String DB_USER = "crafterslogin";
  /** The password the tests register with (one no other test lists as leaked). */
  static final String PASSWORD = "Zx#acct-pw-9";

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
