/*
 * Opens a HikariCP pool to MySQL from the nested map of the proxy config, checks that the JDBC
 * driver is present, and creates the premium_users table, all in the constructor. A missing
 * database.mysql section or a missing driver ends construction with an Exception. After that,
 * getConnection lends pooled connections, isConnected reports the pool state, and close shuts the
 * pool down.
 */
package dev.zentetix.crafterslogin.velocity;

import dev.zentetix.crafterslogin.libs.hikari.HikariConfig;
import dev.zentetix.crafterslogin.libs.hikari.HikariDataSource;
import dev.zentetix.crafterslogin.libs.slf4j.Logger;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;

/**
 * Shared MySQL database for the proxy, read from the database.mysql section of
 * proxy-config.yml. Connections come from a pool, so callers close each one they get.
 */
public class MySQLDatabase implements VelocityDatabase {

    /**
     * The pool is created once in the constructor and is shut down only by close().
     */
    private final HikariDataSource dataSource;
    private final Logger logger;

    /**
     * The casts assume the YAML loader produced maps with String keys.
     */
    @SuppressWarnings("unchecked")
    public MySQLDatabase(Map<String, Object> rootConfig, Logger logger) throws Exception {
        this.logger = logger;

        Map<String, Object> dbConfig = (Map<String, Object>) rootConfig.get("database");
        // A missing database key, a missing mysql key or a mysql value that is not a map all lead
        // to the same Exception naming the expected path.
        Object section = dbConfig != null ? dbConfig.get("mysql") : null;
        if (!(section instanceof Map)) {
            throw new Exception("MySQL configuration not found (database.mysql in proxy-config.yml)");
        }
        Map<String, Object> mysql = (Map<String, Object>) section;

        try {
            // Loading the class first turns a missing driver into one logged error before the pool
            // tries to connect.
            Class.forName("com.mysql.cj.jdbc.Driver");
        } catch (ClassNotFoundException e) {
            logger.error("MySQL Driver not found", e);
            throw new Exception("MySQL Driver not found", e);
        }

        // value() stringifies whatever the YAML held, so a port written as the integer 3306
        // becomes "3306", and missing keys fall back to the defaults.
        String host = value(mysql, "host", "localhost");
        String port = value(mysql, "port", "3306");
        String name = value(mysql, "name", "crafterslogin");

        HikariConfig config = new HikariConfig();
        config.setDriverClassName("com.mysql.cj.jdbc.Driver");
        config.setJdbcUrl("jdbc:mysql://" + host + ":" + port + "/" + name);
        config.setUsername(value(mysql, "username", "root"));
        config.setPassword(value(mysql, "password", ""));
        // At most five connections are open at once; a further getConnection waits until a
        // borrowed one is closed.
        config.setMaximumPoolSize(5);
        config.setPoolName("CraftersLogin-Proxy-MySQL");
        // Only set explicitly when SSL is off, as the backend does.
        if (!Boolean.parseBoolean(value(mysql, "useSSL", "false"))) {
            config.addDataSourceProperty("useSSL", "false");
        }

        this.dataSource = new HikariDataSource(config);
        // A failure to create the table propagates as SQLException out of the constructor.
        createTables();
        logger.info("[Database] MySQL connected (shared storage for proxy)");
    }

    private static String value(Map<String, Object> section, String key, String defaultValue) {
        Object value = section.get(key);
        return value != null ? value.toString() : defaultValue;
    }

    @Override
    public void createTables() throws SQLException {
        try (Connection conn = getConnection();
             Statement stmt = conn.createStatement()) {
            // IF NOT EXISTS makes this safe to run at every start, but an existing table is left
            // unchanged. Usernames are the primary key, so each name has at most one row, and the
            // enabled column starts out FALSE.
            stmt.execute("CREATE TABLE IF NOT EXISTS premium_users (" +
                    "username VARCHAR(32) PRIMARY KEY," +
                    "mojang_uuid VARCHAR(36)," +
                    "enabled BOOLEAN DEFAULT FALSE," +
                    "updated_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP," +
                    "INDEX idx_premium (enabled))");
        }
    }

    @Override
    public Connection getConnection() throws SQLException {
        // Each call borrows a pooled connection; closing it hands it back to the pool.
        return dataSource.getConnection();
    }

    @Override
    public boolean isConnected() {
        // This becomes false once close() has run.
        return !dataSource.isClosed() && dataSource.isRunning();
    }

    @Override
    public void close() {
        // The guard makes repeated close() calls do nothing.
        if (!dataSource.isClosed()) {
            dataSource.close();
        }
    }
}
