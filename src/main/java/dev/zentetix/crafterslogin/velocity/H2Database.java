/*
 * Keeps one JDBC connection to an embedded H2 file database named crafterslogin in the plugin data
 * directory and hands it out through VelocityDatabase. The constructor creates the directory,
 * loads the driver, opens the connection and then creates premium_users with its index.
 * getConnection opens the same URL again whenever the held connection is null or closed, and close
 * shuts it down.
 */
package dev.zentetix.crafterslogin.velocity;

import dev.zentetix.crafterslogin.libs.slf4j.Logger;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

public class H2Database implements VelocityDatabase {

    private Connection connection;
    private final Logger logger;
    private final Path dataDirectory;

    public H2Database(Path dataDirectory, Logger logger) throws Exception {
        this.dataDirectory = dataDirectory;
        this.logger = logger;

        // mkdirs also creates missing parent folders; its boolean result is ignored, so a failure
        // only shows up when H2 cannot create the file.
        dataDirectory.toFile().mkdirs();

        // NOTE: we rely on the shaded driver class being present at runtime.
        try {
            // Loading the relocated driver class registers it with DriverManager; without it no
            // driver accepts the jdbc:h2 URL, so the constructor stops here.
            Class.forName("dev.zentetix.crafterslogin.libs.h2.Driver");
        } catch (ClassNotFoundException e) {
            logger.error("H2 Driver not found - shaded class missing", e);
            throw new Exception("H2 Driver not found", e);
        }

        String dbPath = dataDirectory.toAbsolutePath().resolve("crafterslogin").toString();
        // MODE=MySQL turns on H2's MySQL compatibility, and DB_CLOSE_DELAY=-1 keeps the database
        // open until the JVM exits, even when no connection is left.
        this.connection = DriverManager.getConnection(
                "jdbc:h2:file:" + dbPath + ";MODE=MySQL;DB_CLOSE_DELAY=-1"
        );

        createTables();
        logger.info("[Database] H2 connected (local storage for proxy)");
    }

    @Override
    public void createTables() throws SQLException {
        try (Statement stmt = connection.createStatement()) {
            stmt.execute("CREATE TABLE IF NOT EXISTS premium_users (" +
                    "username VARCHAR(32) PRIMARY KEY," +
                    "mojang_uuid VARCHAR(36)," +
                    "enabled BOOLEAN DEFAULT FALSE," +
                    "updated_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP)");

            stmt.execute("CREATE INDEX IF NOT EXISTS idx_premium ON premium_users(enabled)");
        }
    }

    @Override
    public Connection getConnection() throws SQLException {
        // Callers that close the returned connection, for example with try-with-resources, get a
        // fresh connection to the same path on their next call.
        if (connection == null || connection.isClosed()) {
            String dbPath = dataDirectory.toAbsolutePath().resolve("crafterslogin").toString();
            connection = DriverManager.getConnection(
                    "jdbc:h2:file:" + dbPath + ";MODE=MySQL;DB_CLOSE_DELAY=-1"
            );
        }
        return connection;
    }

    @Override
    public boolean isConnected() {
        try {
            return connection != null && !connection.isClosed();
        } catch (SQLException e) {
            return false;
        }
    }

    @Override
    public void close() {
        try {
            if (connection != null && !connection.isClosed()) {
                connection.close();
            }
        } catch (SQLException e) {
            logger.error("Error closing database: " + e.getMessage());
        }
    }
}
