/*
 * Checks moving accounts between stores with /cl migratedb and bringing them in from other tables
 * with /cl import. The migration test goes from H2 to MariaDB, restarts on that MariaDB database
 * and migrates back to a new H2 file, reading the target directly with JDBC in between. The import
 * test builds source tables in SQLite and MariaDB by hand with authMeRow and nLoginRow, hashing
 * passwords with BCrypt. Imported players then log in with their original passwords, which shows
 * the copied hashes still verify.
 */
package dev.zentetix.crafterslogin;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.favre.lib.crypto.bcrypt.BCrypt;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import standin.server.StandInPlayer;

/**
 * The database moves of /crafterslogin: /cl migratedb and its status (H2 to MariaDB and back, refusing the
 * same type and a target holding data) and /cl import authme|nlogin from SQLite and MySQL,
 * skipping names that exist and rows that cannot be stored.
 */
class AdminDatabaseTest extends AccountTestSupport {

  @Test
  void migratesFromH2ToMariaDbAndBack() throws Exception {
    // The target is a MariaDB database emptied just now, while the plug-in itself starts on its
    // default H2 store.
    freshDatabase("cl_test_mig");
    Map<String, Object> config = new HashMap<>(mysql("database.migration-target.mysql", "cl_test_mig"));
    start(config);
    registered("Alice", "10.0.0.1", PASSWORD);
    registered("Bob", "10.0.0.2", PASSWORD);
    console("cl migratedb status", "Migration: h2 -> mysql");
    expect("CONSOLE", "Accounts in target: 0");
    expect("CONSOLE", "The target database is empty and ready for migration.");
    // Any argument other than status is refused with the usage line.
    console("cl migratedb now please", "Usage: /crafterslogin migratedb [status]");
    console("cl migratedb", "Database migration started...");
    expect("CONSOLE", "Migrated 2 accounts and");
    // The summary names the source type first and the target type second.
    assertTrue(expect("CONSOLE", "Migrated").endsWith("from h2 to mysql."));
    try (Connection conn = DriverManager.getConnection(MARIADB + "cl_test_mig", DB_USER, DB_USER);
         ResultSet rs = conn.createStatement().executeQuery(
             "SELECT username FROM crafterslogin_accounts ORDER BY username")) {
      List<String> names = new ArrayList<>();
      while (rs.next()) {
        names.add(rs.getString(1));
      }
      assertEquals(List.of("Alice", "Bob"), names);
    }
    console("cl migratedb status", "Accounts in target: 2");
    expect("CONSOLE", "The target database already holds data.");
    // A second run is refused because the target now holds accounts.
    console("cl migratedb", "Database migration failed: Target database is not empty");

    // Now running on MariaDB, back into a new H2 file.
    server.stop();
    // The running store becomes the MariaDB database just filled, and the target becomes a new H2
    // file under back/.
    config.putAll(mysql("database.mysql", "cl_test_mig"));
    config.put("database.type", "mysql");
    config.put("database.migration-target.type", "h2");
    config.put("database.migration-target.h2.file", "back/crafterslogin");
    start(config);
    StandInPlayer alice = server.join("Alice", "10.0.0.3");
    // Alice's migrated hash still verifies on MariaDB.
    run(alice, "login " + PASSWORD, "You are now logged in.");
    console("cl migratedb", "Migrated 2 accounts and");
    assertTrue(expect("CONSOLE", "Migrated").endsWith("from mysql to h2."));
    console("cl migratedb status", "Accounts in target: 2");
    // Changed at runtime to the same type as the running store, so the migration is refused.
    plugin().getConfig().set("database.migration-target.type", "mysql");
    console("cl migratedb", "Database migration failed: Source and target database types are the same");
  }

  @Test
  void importsAuthMeAndNLoginSkippingExistingNamesAndBadRows() throws Exception {
    start(Map.of());
    // Alice exists before the import, so the Alice row in the source is skipped.
    registered("Alice", "10.0.0.1", PASSWORD);
    String authme = "jdbc:sqlite:" + dir.resolve("authme.db");
    try (Connection conn = DriverManager.getConnection(authme)) {
      conn.createStatement().execute("CREATE TABLE authme (realname TEXT, password TEXT, ip TEXT, lastlogin INTEGER,"
          + " regdate INTEGER, regip TEXT, uuid TEXT, email TEXT)");
      // Three rows: Ann imports with her email, Alice clashes with an existing name, and Broken
      // carries a uuid that is not a UUID and is counted as an error.
      authMeRow(conn, "Ann", hash(BCrypt.Version.VERSION_2Y, "Ann#12345"), null, "ann@example.org");
      authMeRow(conn, "Alice", hash(BCrypt.Version.VERSION_2Y, "Other#123"), null, null);
      authMeRow(conn, "Broken", hash(BCrypt.Version.VERSION_2Y, "Other#123"), "not-a-uuid", null);
    }
    // Without a JDBC URL the import prints its usage.
    console("cl import authme", "Usage: /crafterslogin import <authme|nlogin>");
    console("cl import xauth " + authme, "Unknown source plugin. Use: authme or nlogin");
    // SQLite cannot create a file in a directory that does not exist, so the connection fails and
    // is reported as an import failure.
    console("cl import authme jdbc:sqlite:" + dir.resolve("missing/none.db"), "Import failed:");
    console("cl import authme " + authme, "Import complete!");
    assertTrue(expect("CONSOLE", "Import complete!").contains("Imported: 1 / Skipped (already exist): 1 / Errors: 1"));
    assertEquals("ann@example.org", account("Ann").getEmail());
    assertNull(account("Broken"));
    StandInPlayer ann = server.join("Ann", "10.1.1.1");
    // The hash with the 2y prefix from the source verifies against the original password.
    run(ann, "login Ann#12345", "Welcome back, Ann! You are now logged in.");

    String nlogin = "jdbc:sqlite:" + dir.resolve("nlogin.db");
    try (Connection conn = DriverManager.getConnection(nlogin)) {
      conn.createStatement().execute("CREATE TABLE nlogin (name TEXT, password TEXT, ipAddress TEXT, regDate INTEGER,"
          + " lastIp TEXT, uniqueId TEXT)");
      nLoginRow(conn, "Nina", hash(BCrypt.Version.VERSION_2B, "Nina#1234"));
      // ANN differs from the existing Ann only in case and is skipped.
      nLoginRow(conn, "ANN", hash(BCrypt.Version.VERSION_2B, "Other#123"));
      // At 22 characters this name is too long to be imported and counts as the error.
      nLoginRow(conn, "FarTooLongForANameHere", hash(BCrypt.Version.VERSION_2B, "Other#123"));
    }
    // The source name is matched ignoring case.
    console("cl import NLogin " + nlogin, "Import complete!");
    assertTrue(expect("CONSOLE", "Import complete!").contains("Imported: 1 / Skipped (already exist): 1 / Errors: 1"));
    // The last IP is taken from the ipAddress column, as lastIp is null in the row.
    assertEquals("10.2.2.2", account("Nina").getLastIp());
    StandInPlayer nina = server.join("Nina", "10.2.2.2");
    run(nina, "login Nina#1234", "You are now logged in.");

    freshDatabase("cl_test_authme");
    try (Connection conn = DriverManager.getConnection(MARIADB + "cl_test_authme", DB_USER, DB_USER)) {
      conn.createStatement().execute("CREATE TABLE authme (realname VARCHAR(255), password VARCHAR(255),"
          + " ip VARCHAR(40), lastlogin BIGINT, regdate BIGINT, regip VARCHAR(40), uuid VARCHAR(36),"
          + " email VARCHAR(255))");
      authMeRow(conn, "Mona", hash(BCrypt.Version.VERSION_2A, "Mona#1234"), null, null);
    }
    // For a MySQL URL the user and password follow as two further arguments.
    console("cl import authme " + MARIADB + "cl_test_authme " + DB_USER + " " + DB_USER, "Import complete!");
    assertTrue(expect("CONSOLE", "Import complete!").contains("Imported: 1 / Skipped (already exist): 0 / Errors: 0"));
    assertNotNull(account("Mona"));
  }

  private static String hash(BCrypt.Version version, String password) {
    // Cost 4, the lowest bcrypt cost, keeps hashing fast; the version chooses the hash prefix, so
    // each source holds a different variant.
    return BCrypt.with(version).hashToString(4, password.toCharArray());
  }

  private static void authMeRow(Connection conn, String name, String hash, String uuid, String email)
      throws Exception {
    // Fills the eight columns in table order: name, hash, IP, last login and registration time set
    // to now, registration IP, uuid and email, where the last two may be null.
    try (PreparedStatement st = conn.prepareStatement("INSERT INTO authme VALUES (?, ?, ?, ?, ?, ?, ?, ?)")) {
      st.setString(1, name);
      st.setString(2, hash);
      st.setString(3, "10.1.1.1");
      st.setLong(4, System.currentTimeMillis());
      st.setLong(5, System.currentTimeMillis());
      st.setString(6, "10.1.1.1");
      st.setString(7, uuid);
      st.setString(8, email);
      st.executeUpdate();
    }
  }

  private static void nLoginRow(Connection conn, String name, String hash) throws Exception {
    // Fills the six columns in table order: name, hash, ipAddress, regDate set to now, a null
    // lastIp and an empty uniqueId.
    try (PreparedStatement st = conn.prepareStatement("INSERT INTO nlogin VALUES (?, ?, ?, ?, ?, ?)")) {
      st.setString(1, name);
      st.setString(2, hash);
      st.setString(3, "10.2.2.2");
      st.setLong(4, System.currentTimeMillis());
      st.setString(5, null);
      st.setString(6, "");
      st.executeUpdate();
    }
  }
}
