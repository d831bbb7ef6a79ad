/*
 * Shared base for the database backends: it holds the plugin, supplies the CREATE TABLE statements
 * for the accounts and sessions tables, and builds createTables on the getConnection each subclass
 * provides. createTables opens one connection, creates both tables, then tries to add the two
 * newer account columns. It closes everything through closeQuietly, so a failed close is only
 * logged.
 */
package dev.zentetix.crafterslogin.database;

import dev.zentetix.crafterslogin.CraftersLogin;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.logging.Level;

public abstract class AbstractDatabase implements DatabaseManager {
    protected final CraftersLogin plugin;

    public AbstractDatabase(CraftersLogin plugin) {
        this.plugin = plugin;
    }

    /**
     * Closes each non-null resource in argument order and logs any failure instead of throwing, so
     * one failed close does not stop the rest; callers pass statements before the connection.
     */
    protected void closeQuietly(AutoCloseable... closeables) {
        for (AutoCloseable closeable : closeables) {
            if (closeable != null) {
                try {
                    closeable.close();
                } catch (Exception e) {
                    plugin.getLogger().log(Level.WARNING, "Error closing resource", e);
                }
            }
        }
    }

    /**
     * username_lower and offline_uuid are each UNIQUE, so two accounts whose names differ only in
     * case are rejected; IP columns allow 45 characters, enough for a textual IPv6 address.
     */
    protected String getAccountsTableSql() {
        return "CREATE TABLE IF NOT EXISTS crafterslogin_accounts (\n" +
                "  id INT AUTO_INCREMENT PRIMARY KEY,\n" +
                "  username VARCHAR(16) NOT NULL,\n" +
                "  username_lower VARCHAR(16) NOT NULL UNIQUE,\n" +
                "  offline_uuid VARCHAR(36) NOT NULL UNIQUE,\n" +
                "  mojang_uuid VARCHAR(36),\n" +
                "  password VARCHAR(255),\n" +
                "  premium BOOLEAN DEFAULT FALSE,\n" +
                "  email VARCHAR(255),\n" +
                "                last_ip VARCHAR(45),\n" +
                "  registration_ip VARCHAR(45),\n" +
                "                auto_login_enabled BOOLEAN DEFAULT FALSE,\n" +
                "                auto_login_until BIGINT DEFAULT 0,\n" +
                "  last_seen BIGINT,\n" +
                "  registration_date BIGINT,\n" +
                "  total_logins INT DEFAULT 0,\n" +
                "  failed_attempts INT DEFAULT 0,\n" +
                "  settings TEXT,\n" +
                "  totp_secret VARCHAR(32),\n" +
                "  secret_answer VARCHAR(255)\n" +
                ")\n";
    }

    /**
     * uuid is the primary key, so each uuid holds at most one session row, and all five columns
     * are required.
     */
    protected String getSessionsTableSql() {
        return "CREATE TABLE IF NOT EXISTS crafterslogin_sessions (\n" +
                "  uuid VARCHAR(36) PRIMARY KEY,\n" +
                "  session_token VARCHAR(36) NOT NULL,\n" +
                "  ip VARCHAR(45) NOT NULL,\n" +
                "  created_at BIGINT NOT NULL,\n" +
                "  expires_at BIGINT NOT NULL\n" +
                ")\n";
    }

    @Override
    public void createTables() throws SQLException {
        Connection conn = null;
        PreparedStatement accountsStmt = null;
        PreparedStatement sessionsStmt = null;
        try {
            conn = getConnection();
            accountsStmt = conn.prepareStatement(getAccountsTableSql());
            // IF NOT EXISTS makes this repeatable on every start, but an existing table is left
            // unchanged, which is why the ALTER statements below are still needed for older
            // tables.
            accountsStmt.execute();
            sessionsStmt = conn.prepareStatement(getSessionsTableSql());
            sessionsStmt.execute();
            plugin.getLogger().info("Database tables created successfully");
            // Add columns to older tables; failures mean the column already exists
            try (PreparedStatement totpColumnStmt = conn.prepareStatement(
                    "ALTER TABLE crafterslogin_accounts ADD COLUMN totp_secret VARCHAR(32)")) {
                totpColumnStmt.execute();
            } catch (SQLException ignored) {
            }
            try (PreparedStatement answerColumnStmt = conn.prepareStatement(
                    "ALTER TABLE crafterslogin_accounts ADD COLUMN secret_answer VARCHAR(255)")) {
                answerColumnStmt.execute();
            } catch (SQLException ignored) {
            }
        } finally {
            // The two ALTER statements are already closed by their own try-with-resources blocks,
            // so only these three remain.
            closeQuietly(accountsStmt, sessionsStmt, conn);
        }
    }
}
