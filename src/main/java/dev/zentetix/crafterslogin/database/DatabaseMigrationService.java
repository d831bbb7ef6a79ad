/*
 * Copies account and session rows from the live database into a second database described under
 * database.migration-target, or reports how full that target is. Both public methods build the
 * target from config, connect it, make sure its tables exist, count its rows and disconnect it in
 * a finally block. migrateCurrentDatabase proceeds only if the types differ and the target is
 * empty. It then copies accounts before sessions, each in its own transaction on the target
 * connection.
 */
package dev.zentetix.crafterslogin.database;

import dev.zentetix.crafterslogin.CraftersLogin;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class DatabaseMigrationService {

    private final CraftersLogin plugin;

    public DatabaseMigrationService(CraftersLogin plugin) {
        this.plugin = plugin;
    }

    /**
     * The source is the plugin's live database and is never connected or disconnected here; only
     * the target is.
     */
    public MigrationResult migrateCurrentDatabase() throws Exception {
        DatabaseManager source = plugin.getDatabase();
        DatabaseManager target = createTargetDatabase();
        if (target == null) {
            throw new IllegalStateException("Migration target database is not configured");
        }

        // Comparing the lowercased type names blocks H2 to H2 and MySQL to MySQL, even when the
        // two point at different files or servers.
        String sourceType = plugin.getConfig().getString("database.type", "h2").toLowerCase();
        String targetType = plugin.getConfig().getString("database.migration-target.type", "").toLowerCase();
        if (targetType.isEmpty()) {
            throw new IllegalStateException("database.migration-target.type is empty");
        }
        if (sourceType.equals(targetType)) {
            throw new IllegalStateException("Source and target database types are the same");
        }

        try {
            target.connect();
            // createTables also adds the newer account columns, so the target schema is in place
            // before anything is counted or inserted.
            target.createTables();

            int targetAccounts = target.getAccountCount();
            int targetSessions = countRows(target, "crafterslogin_sessions");
            // A target holding any account or session row is rejected before any insert, so a
            // rerun cannot duplicate rows or break the UNIQUE constraints on the accounts table.
            if (targetAccounts > 0 || targetSessions > 0) {
                throw new IllegalStateException("Target database is not empty");
            }

            // The two tables commit separately: if sessions fail, the committed accounts stay in
            // the target and a rerun is then refused as not empty.
            int migratedAccounts = migrateAccounts(source, target);
            int migratedSessions = migrateSessions(source, target);
            return new MigrationResult(sourceType, targetType, migratedAccounts, migratedSessions);
        } finally {
            // Disconnect errors are swallowed so they cannot replace the result or the exception
            // from the try block.
            try {
                target.disconnect();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Copies nothing and skips the same-type check, but still creates the target tables if they
     * are missing, then reports the counts and whether the emptiness check would pass.
     */
    public MigrationStatus getMigrationStatus() throws Exception {
        DatabaseManager target = createTargetDatabase();
        if (target == null) {
            throw new IllegalStateException("Migration target database is not configured");
        }

        String sourceType = plugin.getConfig().getString("database.type", "h2").toLowerCase();
        String targetType = plugin.getConfig().getString("database.migration-target.type", "").toLowerCase();
        if (targetType.isEmpty()) {
            throw new IllegalStateException("database.migration-target.type is empty");
        }

        try {
            target.connect();
            target.createTables();

            int targetAccounts = target.getAccountCount();
            int targetSessions = countRows(target, "crafterslogin_sessions");
            boolean empty = targetAccounts == 0 && targetSessions == 0;
            return new MigrationStatus(sourceType, targetType, targetAccounts, targetSessions, empty);
        } finally {
            try {
                target.disconnect();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Returns null for a blank or unknown type, which both public methods turn into an
     * IllegalStateException; an H2 target without a configured file uses migration/crafterslogin.
     */
    private DatabaseManager createTargetDatabase() {
        String type = plugin.getConfig().getString("database.migration-target.type", "").toLowerCase().trim();
        switch (type) {
            case "mysql":
                return new MySQLDatabase(plugin, "database.migration-target.mysql");
            case "h2":
                String file = plugin.getConfig().getString("database.migration-target.h2.file", "migration/crafterslogin");
                return new H2Database(plugin, file);
            default:
                return null;
        }
    }

    /**
     * Column positions line up in selectSql and insertSql, so result column i feeds parameter i;
     * id is not selected, so the target assigns its own auto-increment ids.
     */
    private int migrateAccounts(DatabaseManager source, DatabaseManager target) throws SQLException {
        String selectSql = "SELECT username, username_lower, offline_uuid, mojang_uuid, password, premium, email, "
                + "last_ip, registration_ip, auto_login_enabled, auto_login_until, last_seen, registration_date, "
                + "total_logins, failed_attempts, settings FROM crafterslogin_accounts";
        String insertSql = "INSERT INTO crafterslogin_accounts (username, username_lower, offline_uuid, mojang_uuid, password, "
                + "premium, email, last_ip, registration_ip, auto_login_enabled, auto_login_until, last_seen, registration_date, "
                + "total_logins, failed_attempts, settings) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

        int count = 0;
        try (Connection sourceConn = source.getConnection();
             PreparedStatement select = sourceConn.prepareStatement(selectSql);
             ResultSet rs = select.executeQuery();
             Connection targetConn = target.getConnection();
             PreparedStatement insert = targetConn.prepareStatement(insertSql)) {

            // Auto-commit is turned off only on the target, so the whole batch lands in one
            // transaction.
            targetConn.setAutoCommit(false);
            try {
                while (rs.next()) {
                    // The bound 16 must equal the column count in both SQL strings, so adding a
                    // column means changing all three.
                    for (int i = 1; i <= 16; i++) {
                        // getObject and setObject pass each value through with no per-column
                        // conversion, leaving type mapping to the target driver.
                        insert.setObject(i, rs.getObject(i));
                    }
                    insert.addBatch();
                    count++;
                }
                // All rows go in one batch that is sent once; an empty source sends an empty batch
                // and the count stays 0.
                insert.executeBatch();
                targetConn.commit();
            } catch (Exception e) {
                // Rollback leaves none of this table's rows in the target before the error is
                // rethrown.
                targetConn.rollback();
                throw e;
            } finally {
                // Restores auto-commit before try-with-resources closes the connection.
                targetConn.setAutoCommit(true);
            }
        }
        return count;
    }

    /**
     * Same pattern as migrateAccounts for the five session columns, with no filter, so expired
     * sessions are copied as well.
     */
    private int migrateSessions(DatabaseManager source, DatabaseManager target) throws SQLException {
        String selectSql = "SELECT uuid, session_token, ip, created_at, expires_at FROM crafterslogin_sessions";
        String insertSql = "INSERT INTO crafterslogin_sessions (uuid, session_token, ip, created_at, expires_at) "
                + "VALUES (?, ?, ?, ?, ?)";

        int count = 0;
        try (Connection sourceConn = source.getConnection();
             PreparedStatement select = sourceConn.prepareStatement(selectSql);
             ResultSet rs = select.executeQuery();
             Connection targetConn = target.getConnection();
             PreparedStatement insert = targetConn.prepareStatement(insertSql)) {

            targetConn.setAutoCommit(false);
            try {
                while (rs.next()) {
                    for (int i = 1; i <= 5; i++) {
                        insert.setObject(i, rs.getObject(i));
                    }
                    insert.addBatch();
                    count++;
                }
                insert.executeBatch();
                targetConn.commit();
            } catch (Exception e) {
                targetConn.rollback();
                throw e;
            } finally {
                targetConn.setAutoCommit(true);
            }
        }
        return count;
    }

    /**
     * Returns the COUNT(*) value, or 0 if no row comes back; the table name is concatenated into
     * the SQL, and this class passes only the literal crafterslogin_sessions.
     */
    private int countRows(DatabaseManager database, String table) throws SQLException {
        try (Connection conn = database.getConnection();
             PreparedStatement stmt = conn.prepareStatement("SELECT COUNT(*) FROM " + table);
             ResultSet rs = stmt.executeQuery()) {
            return rs.next() ? rs.getInt(1) : 0;
        }
    }

    /**
     * Outcome of a finished migration: the configured type names and how many rows of each table
     * were inserted.
     */
    public static class MigrationResult {
        private final String sourceType;
        private final String targetType;
        private final int migratedAccounts;
        private final int migratedSessions;

        public MigrationResult(
                String sourceType,
                String targetType,
                int migratedAccounts,
                int migratedSessions
        ) {
            this.sourceType = sourceType;
            this.targetType = targetType;
            this.migratedAccounts = migratedAccounts;
            this.migratedSessions = migratedSessions;
        }

        public String getSourceType() {
            return sourceType;
        }

        public String getTargetType() {
            return targetType;
        }

        public int getMigratedAccounts() {
            return migratedAccounts;
        }

        public int getMigratedSessions() {
            return migratedSessions;
        }
    }

    /**
     * Returned by getMigrationStatus; targetEmpty is true only when both counts are zero, the same
     * condition migrateCurrentDatabase requires.
     */
    public static class MigrationStatus {
        private final String sourceType;
        private final String targetType;
        private final int targetAccounts;
        private final int targetSessions;
        private final boolean targetEmpty;

        public MigrationStatus(
                String sourceType,
                String targetType,
                int targetAccounts,
                int targetSessions,
                boolean targetEmpty
        ) {
            this.sourceType = sourceType;
            this.targetType = targetType;
            this.targetAccounts = targetAccounts;
            this.targetSessions = targetSessions;
            this.targetEmpty = targetEmpty;
        }

        public String getSourceType() {
            return sourceType;
        }

        public String getTargetType() {
            return targetType;
        }

        public int getTargetAccounts() {
            return targetAccounts;
        }

        public int getTargetSessions() {
            return targetSessions;
        }

        public boolean isTargetEmpty() {
            return targetEmpty;
        }
    }
}
