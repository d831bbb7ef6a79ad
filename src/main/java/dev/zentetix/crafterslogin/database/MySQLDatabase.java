/*
 * Stores player accounts and login sessions in MySQL through a HikariCP connection pool held in
 * one shared field. connect builds the pool from a plugin config section, and getConnection
 * reopens it whenever it is missing or closed, so data methods also work before connect or after
 * disconnect. Each data method borrows a connection, runs one prepared statement against the
 * accounts or sessions table, and hands its resources to closeQuietly in a finally block. Account
 * lookups and counters match a UUID against either the offline or the Mojang UUID column. Sessions
 * are keyed by UUID and written as upserts.
 */
package dev.zentetix.crafterslogin.database;

import dev.zentetix.crafterslogin.CraftersLogin;
import dev.zentetix.crafterslogin.libs.hikari.HikariConfig;
import dev.zentetix.crafterslogin.libs.hikari.HikariDataSource;
import dev.zentetix.crafterslogin.models.PlayerAccount;
import dev.zentetix.crafterslogin.models.SessionData;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;

/**
 * MySQL database implementation using HikariCP connection pooling.
 */
public class MySQLDatabase extends AbstractDatabase {
    
    /**
     * The pool shared by every data method. It is null until connect runs, and each connect call
     * replaces it with a new pool.
     */
    private HikariDataSource dataSource;
    /**
     * Dot path of the config section that holds the connection and pool keys, for example
     * "database.mysql" for the one-argument constructor.
     */
    private final String configPath;
    
    /**
     * Creates MySQL database with default config path.
     *
     * @param plugin The plugin instance
     */
    public MySQLDatabase(CraftersLogin plugin) {
        this(plugin, "database.mysql");
    }
    
    /**
     * Creates MySQL database with custom config path.
     *
     * @param plugin The plugin instance
     * @param configPath The config path to read credentials from
     */
    public MySQLDatabase(CraftersLogin plugin, String configPath) {
        super(plugin);
        this.configPath = configPath;
    }
    
    @Override
    public void connect() throws SQLException {
        // If the whole section is absent, connect throws instead of building a pool from defaults
        // alone. Defaults apply only to single keys missing inside an existing section.
        ConfigurationSection dbConfig = plugin.getConfig().getConfigurationSection(configPath);
        if (dbConfig == null) {
            throw new SQLException("MySQL configuration not found");
        }
        
        HikariConfig config = new HikariConfig();
        
        String host = dbConfig.getString("host", "localhost");
        int port = dbConfig.getInt("port", 3306);
        String database = dbConfig.getString("name", "crafterslogin");
        String username = dbConfig.getString("username", "root");
        String password = dbConfig.getString("password", "");
        
        config.setJdbcUrl("jdbc:mysql://" + host + ":" + port + "/" + database);
        config.setUsername(username);
        config.setPassword(password);
        
        // Pool settings
        config.setMaximumPoolSize(dbConfig.getInt("pool.maximum-pool-size", 10));
        // HikariCP times are in milliseconds. The defaults keep 5 idle connections out of at most
        // 10, retire connections after 1,800,000 ms (30 minutes) and wait at most 5,000 ms (5
        // seconds) to borrow one.
        config.setMinimumIdle(dbConfig.getInt("pool.minimum-idle", 5));
        config.setMaxLifetime(dbConfig.getLong("pool.maximum-lifetime", 1800000));
        config.setConnectionTimeout(dbConfig.getLong("pool.connection-timeout", 5000));
        
        // MySQL optimizations
        config.addDataSourceProperty("cachePrepStmts", "true");
        // These MySQL driver properties cache up to 250 prepared statements per connection, each
        // with SQL up to 2048 characters. The data methods here re-prepare the same SQL on every
        // call, so the cache serves them.
        config.addDataSourceProperty("prepStmtCacheSize", "250");
        config.addDataSourceProperty("prepStmtCacheSqlLimit", "2048");
        
        // Only the false case sets a property. With useSSL true in config, nothing is added and
        // the driver's own default decides.
        if (!dbConfig.getBoolean("useSSL", false)) {
            config.addDataSourceProperty("useSSL", "false");
        }
        
        this.dataSource = new HikariDataSource(config);
        plugin.getLogger().info("Connected to MySQL database");
    }
    
    @Override
    public void disconnect() throws SQLException {
        // The null check covers a pool that was never opened, and the isClosed check lets
        // disconnect be called repeatedly. A later getConnection opens a fresh pool.
        if (dataSource != null && !dataSource.isClosed()) {
            dataSource.close();
            plugin.getLogger().info("Disconnected from MySQL database");
        }
    }
    
    @Override
    public Connection getConnection() throws SQLException {
        // The pool is opened lazily on first use or after disconnect. This re-reads the config
        // section, so config changes take effect on reconnect.
        if (dataSource == null || dataSource.isClosed()) {
            connect();
        }
        // Connections come from the pool. Passing one to closeQuietly in each method's finally
        // block is what makes it available again.
        return dataSource.getConnection();
    }
    
    @Override
    public void createTables() throws SQLException {
        // These start as null so the finally block can pass whatever was actually opened, even
        // when an earlier step throws.
        Connection conn = null;
        PreparedStatement accountsStmt = null;
        PreparedStatement sessionsStmt = null;
        Statement idxStmt = null;
        
        try {
            conn = getConnection();
            
            // Create accounts table
            String createAccountsTable = """
                CREATE TABLE IF NOT EXISTS crafterslogin_accounts (
                  id INT AUTO_INCREMENT PRIMARY KEY,
                  username VARCHAR(16) NOT NULL,
                  username_lower VARCHAR(16) NOT NULL UNIQUE,
                  offline_uuid VARCHAR(36) NOT NULL UNIQUE,
                  mojang_uuid VARCHAR(36),
                  password VARCHAR(255),
                  premium BOOLEAN DEFAULT FALSE,
                  email VARCHAR(255),
                  last_ip VARCHAR(45),
                  registration_ip VARCHAR(45),
                  auto_login_enabled BOOLEAN DEFAULT FALSE,
                  auto_login_until BIGINT DEFAULT 0,
                  last_seen BIGINT,
                  registration_date BIGINT,
                  total_logins INT DEFAULT 0,
                  failed_attempts INT DEFAULT 0,
                  banned BOOLEAN DEFAULT FALSE,
                  ban_reason VARCHAR(255),
                  settings TEXT,
                  totp_secret VARCHAR(32),
                  secret_answer VARCHAR(255)
                )
                """;
            
            // username_lower and offline_uuid are UNIQUE, so two accounts cannot share a
            // case-folded name or an offline UUID. VARCHAR(45) fits the longest textual IPv6
            // address. Time columns are BIGINT epoch milliseconds, matching
            // System.currentTimeMillis used elsewhere here.
            accountsStmt = conn.prepareStatement(createAccountsTable);
            accountsStmt.execute();
            
            // Create sessions table
            String createSessionsTable = """
                CREATE TABLE IF NOT EXISTS crafterslogin_sessions (
                  uuid VARCHAR(36) PRIMARY KEY,
                  session_token VARCHAR(36) NOT NULL,
                  ip VARCHAR(45) NOT NULL,
                  created_at BIGINT NOT NULL,
                  expires_at BIGINT NOT NULL
                )
                """;
            
            // uuid is the primary key, so the table holds at most one session per player.
            // createSession's ON DUPLICATE KEY clause depends on this.
            sessionsStmt = conn.prepareStatement(createSessionsTable);
            sessionsStmt.execute();
            
            // Create indexes
            idxStmt = conn.createStatement();
            // The indexes support the lookups below: case-folded name, last IP for IP queries, and
            // expires_at for the expiry filter in getSession.
            idxStmt.execute("CREATE INDEX IF NOT EXISTS idx_accounts_username ON crafterslogin_accounts(username_lower)");
            idxStmt.execute("CREATE INDEX IF NOT EXISTS idx_accounts_ip ON crafterslogin_accounts(last_ip)");
            idxStmt.execute("CREATE INDEX IF NOT EXISTS idx_sessions_expires ON crafterslogin_sessions(expires_at)");
            
            plugin.getLogger().info("MySQL database tables created successfully");
        } finally {
            // Statements are listed before the connection, so they are closed before the
            // connection goes back to the pool.
            closeQuietly(accountsStmt, sessionsStmt, idxStmt, conn);
        }
    }
    
    @Override
    public void createAccount(PlayerAccount account) throws SQLException {
        Connection conn = null;
        PreparedStatement stmt = null;
        
        try {
            conn = getConnection();
            String sql = """
            INSERT INTO crafterslogin_accounts
            (username, username_lower, offline_uuid, mojang_uuid, password, premium, email,
             last_ip, registration_ip, auto_login_enabled, auto_login_until, last_seen, registration_date, total_logins, failed_attempts, settings, totp_secret, secret_answer)
            VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
                """;
            
            // id is left out so AUTO_INCREMENT assigns it. Columns not listed, such as banned and
            // ban_reason, take their table defaults. The 18 placeholders must stay in step with
            // the column list and the setter indexes below.
            stmt = conn.prepareStatement(sql);
            stmt.setString(1, account.getUsername());
            stmt.setString(2, account.getUsernameLower());
            // The offline UUID must be set, because toString is called on it directly. The Mojang
            // UUID may be null and is then stored as SQL NULL.
            stmt.setString(3, account.getOfflineUuid().toString());
            stmt.setString(4, account.getMojangUuid() != null ? account.getMojangUuid().toString() : null);
            stmt.setString(5, account.getPassword());
            stmt.setBoolean(6, account.isPremium());
            stmt.setString(7, account.getEmail());
            stmt.setString(8, account.getLastIp());
            stmt.setString(9, account.getRegistrationIp());
            stmt.setBoolean(10, account.isAutoLoginEnabled());
            stmt.setLong(11, account.getAutoLoginUntil());
            stmt.setLong(12, account.getLastSeen());
            stmt.setLong(13, account.getRegistrationDate());
            stmt.setInt(14, account.getTotalLogins());
            stmt.setInt(15, account.getFailedAttempts());
            stmt.setString(16, account.getSettings());
            stmt.setString(17, account.getTotpSecret());
            stmt.setString(18, account.getSecretAnswer());
            
            // A duplicate username_lower or offline_uuid violates a UNIQUE constraint and makes
            // this throw SQLException.
            stmt.executeUpdate();
        } finally {
            closeQuietly(stmt, conn);
        }
    }

    @Override
    public void updateAccount(PlayerAccount account) throws SQLException {
        Connection conn = null;
        PreparedStatement stmt = null;

        try {
            conn = getConnection();
            // Rows are matched only by offline_uuid. If no row matches, zero rows change and no
            // error is raised. offline_uuid is also rewritten, with the same value it is matched
            // on.
            String sql = """
                UPDATE crafterslogin_accounts SET
                username = ?, username_lower = ?, offline_uuid = ?, mojang_uuid = ?, password = ?,
                premium = ?, email = ?, last_ip = ?, registration_ip = ?, auto_login_enabled = ?, auto_login_until = ?, last_seen = ?,
                registration_date = ?, total_logins = ?, failed_attempts = ?, settings = ?, totp_secret = ?, secret_answer = ?
                WHERE offline_uuid = ?
                """;

            stmt = conn.prepareStatement(sql);
            stmt.setString(1, account.getUsername());
            stmt.setString(2, account.getUsernameLower());
            stmt.setString(3, account.getOfflineUuid().toString());
            stmt.setString(4, account.getMojangUuid() != null ? account.getMojangUuid().toString() : null);
            stmt.setString(5, account.getPassword());
            stmt.setBoolean(6, account.isPremium());
            stmt.setString(7, account.getEmail());
            stmt.setString(8, account.getLastIp());
            stmt.setString(9, account.getRegistrationIp());
            stmt.setBoolean(10, account.isAutoLoginEnabled());
            stmt.setLong(11, account.getAutoLoginUntil());
            stmt.setLong(12, account.getLastSeen());
            stmt.setLong(13, account.getRegistrationDate());
            stmt.setInt(14, account.getTotalLogins());
            stmt.setInt(15, account.getFailedAttempts());
            stmt.setString(16, account.getSettings());
            stmt.setString(17, account.getTotpSecret());
            stmt.setString(18, account.getSecretAnswer());
            // Parameter 19 is the WHERE key, separate from the offline_uuid written as parameter
            // 3.
            stmt.setString(19, account.getOfflineUuid().toString());

            stmt.executeUpdate();
        } finally {
            closeQuietly(stmt, conn);
        }
    }

    @Override
    public void deleteAccount(UUID uuid) throws SQLException {
        Connection conn = null;
        PreparedStatement stmt = null;

        try {
            conn = getConnection();
            // Deletion matches only offline_uuid, unlike the lookups and counters that also accept
            // a Mojang UUID. Any session row for the player stays in the sessions table.
            stmt = conn.prepareStatement("DELETE FROM crafterslogin_accounts WHERE offline_uuid = ?");
            stmt.setString(1, uuid.toString());
            stmt.executeUpdate();
        } finally {
            closeQuietly(stmt, conn);
        }
    }
    
    @Override
    public Optional<PlayerAccount> getAccountByUuid(UUID uuid) throws SQLException {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try {
            conn = getConnection();
            // A player can be found by either identity. If several rows match, only the first row
            // returned is used, and no ORDER BY fixes which one that is.
            stmt = conn.prepareStatement(
                "SELECT * FROM crafterslogin_accounts WHERE offline_uuid = ? OR mojang_uuid = ?");
            stmt.setString(1, uuid.toString());
            stmt.setString(2, uuid.toString());
            
            rs = stmt.executeQuery();
            if (rs.next()) {
                return Optional.of(mapResultSetToAccount(rs));
            }
            return Optional.empty();
        } finally {
            closeQuietly(rs, stmt, conn);
        }
    }
    
    @Override
    public Optional<PlayerAccount> getAccountByUsername(String username) throws SQLException {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try {
            conn = getConnection();
            stmt = conn.prepareStatement(
                "SELECT * FROM crafterslogin_accounts WHERE username_lower = ?");
            // The argument is lowercased with the default locale to match the stored
            // username_lower. For example, "Steve" and "STEVE" both find the row stored as
            // "steve".
            stmt.setString(1, username.toLowerCase());
            
            rs = stmt.executeQuery();
            if (rs.next()) {
                return Optional.of(mapResultSetToAccount(rs));
            }
            return Optional.empty();
        } finally {
            closeQuietly(rs, stmt, conn);
        }
    }
    
    @Override
    public List<PlayerAccount> getAccountsByIp(String ip) throws SQLException {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<PlayerAccount> accounts = new ArrayList<>();
        
        try {
            conn = getConnection();
            // An account is included if either its registration IP or its last IP equals the
            // argument. A row matching both is still returned once.
            stmt = conn.prepareStatement(
                "SELECT * FROM crafterslogin_accounts WHERE registration_ip = ? OR last_ip = ?");
            stmt.setString(1, ip);
            stmt.setString(2, ip);
            
            rs = stmt.executeQuery();
            while (rs.next()) {
                accounts.add(mapResultSetToAccount(rs));
            }
        } finally {
            closeQuietly(rs, stmt, conn);
        }
        
        // An empty list, never null, is returned when nothing matches.
        return accounts;
    }
    
    @Override
    public int getAccountCountByIp(String ip) throws SQLException {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try {
            conn = getConnection();
            stmt = conn.prepareStatement(
                "SELECT COUNT(*) FROM crafterslogin_accounts WHERE registration_ip = ? OR last_ip = ?");
            stmt.setString(1, ip);
            stmt.setString(2, ip);
            
            rs = stmt.executeQuery();
            // COUNT(*) always yields one row, so the 0 branch is only a guard. The same holds for
            // the two counts below.
            return rs.next() ? rs.getInt(1) : 0;
        } finally {
            closeQuietly(rs, stmt, conn);
        }
    }
    
    @Override
    @SuppressWarnings("Duplicates")
    public int getAccountCount() throws SQLException {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try {
            conn = getConnection();
            stmt = conn.prepareStatement("SELECT COUNT(*) FROM crafterslogin_accounts");
            
            rs = stmt.executeQuery();
            return rs.next() ? rs.getInt(1) : 0;
        } finally {
            closeQuietly(rs, stmt, conn);
        }
    }
    
    @Override
    @SuppressWarnings("Duplicates")
    public int getPremiumAccountCount() throws SQLException {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try {
            conn = getConnection();
            // Counts rows whose premium flag is true. Rows still at the table default are false
            // and not counted.
            stmt = conn.prepareStatement("SELECT COUNT(*) FROM crafterslogin_accounts WHERE premium = TRUE");
            
            rs = stmt.executeQuery();
            return rs.next() ? rs.getInt(1) : 0;
        } finally {
            closeQuietly(rs, stmt, conn);
        }
    }

    @Override
    public void incrementFailedAttempts(UUID uuid) throws SQLException {
        Connection conn = null;
        PreparedStatement stmt = null;

        try {
            conn = getConnection();
            stmt = conn.prepareStatement(
                "UPDATE crafterslogin_accounts SET failed_attempts = failed_attempts + 1 WHERE offline_uuid = ? OR mojang_uuid = ?");
            stmt.setString(1, uuid.toString());
            stmt.setString(2, uuid.toString());
            stmt.executeUpdate();
        } finally {
            closeQuietly(stmt, conn);
        }
    }

    @Override
    public void resetFailedAttempts(UUID uuid) throws SQLException {
        Connection conn = null;
        PreparedStatement stmt = null;

        try {
            conn = getConnection();
            stmt = conn.prepareStatement(
                "UPDATE crafterslogin_accounts SET failed_attempts = 0 WHERE offline_uuid = ? OR mojang_uuid = ?");
            stmt.setString(1, uuid.toString());
            stmt.setString(2, uuid.toString());
            stmt.executeUpdate();
        } finally {
            closeQuietly(stmt, conn);
        }
    }

    @Override
    public void updateLastSeen(UUID uuid, String ip) throws SQLException {
        Connection conn = null;
        PreparedStatement stmt = null;

        try {
            conn = getConnection();
            stmt = conn.prepareStatement(
                "UPDATE crafterslogin_accounts SET last_seen = ?, last_ip = ? WHERE offline_uuid = ? OR mojang_uuid = ?");
            // Stores the current server time in epoch milliseconds, together with the given IP as
            // last_ip.
            stmt.setLong(1, System.currentTimeMillis());
            stmt.setString(2, ip);
            stmt.setString(3, uuid.toString());
            stmt.setString(4, uuid.toString());
            stmt.executeUpdate();
        } finally {
            closeQuietly(stmt, conn);
        }
    }

    @Override
    public void updateTotalLogins(UUID uuid) throws SQLException {
        Connection conn = null;
        PreparedStatement stmt = null;

        try {
            conn = getConnection();
            stmt = conn.prepareStatement(
                "UPDATE crafterslogin_accounts SET total_logins = total_logins + 1 WHERE offline_uuid = ? OR mojang_uuid = ?");
            stmt.setString(1, uuid.toString());
            stmt.setString(2, uuid.toString());
            stmt.executeUpdate();
        } finally {
            closeQuietly(stmt, conn);
        }
    }

    @Override
    public void createSession(SessionData session) throws SQLException {
        Connection conn = null;
        PreparedStatement stmt = null;
        
        try {
            conn = getConnection();
            // This is an upsert. A second session for the same UUID overwrites the token, IP and
            // both timestamps in place instead of failing on the primary key.
            stmt = conn.prepareStatement(
            "INSERT INTO crafterslogin_sessions (uuid, session_token, ip, created_at, expires_at) " +
            "VALUES (?, ?, ?, ?, ?) " +
            "ON DUPLICATE KEY UPDATE " +
            "session_token = VALUES(session_token), " +
            "ip = VALUES(ip), " +
            "created_at = VALUES(created_at), " +
            "expires_at = VALUES(expires_at)");

            stmt.setString(1, session.getUuid().toString());
            stmt.setString(2, session.getSessionToken());
            stmt.setString(3, session.getIp());
            stmt.setLong(4, session.getCreatedAt());
            stmt.setLong(5, session.getExpiresAt());
            
            stmt.executeUpdate();
        } finally {
            closeQuietly(stmt, conn);
        }
    }
    
    @Override
    public void deleteSession(UUID uuid) throws SQLException {
        Connection conn = null;
        PreparedStatement stmt = null;
        
        try {
            conn = getConnection();
            // Removes the player's session if one exists. Deleting an absent session changes zero
            // rows and raises no error.
            stmt = conn.prepareStatement("DELETE FROM crafterslogin_sessions WHERE uuid = ?");
            stmt.setString(1, uuid.toString());
            stmt.executeUpdate();
        } finally {
            closeQuietly(stmt, conn);
        }
    }
    
    @Override
    public Optional<SessionData> getSession(UUID uuid) throws SQLException {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try {
            conn = getConnection();
            stmt = conn.prepareStatement(
                "SELECT * FROM crafterslogin_sessions WHERE uuid = ? AND expires_at > ?");
            stmt.setString(1, uuid.toString());
            stmt.setLong(2, System.currentTimeMillis());
            
            rs = stmt.executeQuery();
            if (rs.next()) {
                return Optional.of(mapResultSetToSession(rs));
            }
            return Optional.empty();
        } finally {
            closeQuietly(rs, stmt, conn);
        }
    }
    
    @Override
    public int purgeInactiveAccounts(int days) throws SQLException {
        Connection conn = null;
        PreparedStatement stmt = null;

        try {
            conn = getConnection();
            // The 24L literal makes the product long. In int arithmetic, 25 days would already
            // overflow, since 25 × 86,400,000 = 2,160,000,000, which is above Integer.MAX_VALUE.
            // With 30 days, the cutoff is now minus 2,592,000,000 ms.
            long cutoffDate = System.currentTimeMillis() - (days * 24L * 60L * 60L * 1000L);
            
            // Rows whose last_seen is NULL are never deleted, because NULL < ? is not true in SQL.
            stmt = conn.prepareStatement("DELETE FROM crafterslogin_accounts WHERE last_seen < ?");
            stmt.setLong(1, cutoffDate);
            
            // The return value is the number of account rows deleted, 0 when none are older than
            // the cutoff.
            return stmt.executeUpdate();
        } finally {
            closeQuietly(stmt, conn);
        }
    }

    /**
     * This builds an account from the current row without moving the cursor. For NULL numeric or
     * boolean columns, JDBC getLong and getInt return 0 and getBoolean returns false.
     */
    private PlayerAccount mapResultSetToAccount(ResultSet rs) throws SQLException {
        PlayerAccount account = new PlayerAccount();
        account.setId(rs.getInt("id"));
        account.setUsername(rs.getString("username"));
        account.setUsernameLower(rs.getString("username_lower"));

        // A NULL UUID column leaves the field unset. A malformed stored string makes
        // UUID.fromString throw IllegalArgumentException.
        String offlineUuidStr = rs.getString("offline_uuid");
        if (offlineUuidStr != null) {
            account.setOfflineUuid(UUID.fromString(offlineUuidStr));
        }

        String mojangUuidStr = rs.getString("mojang_uuid");
        if (mojangUuidStr != null) {
            account.setMojangUuid(UUID.fromString(mojangUuidStr));
        }

        account.setPassword(rs.getString("password"));
        account.setPremium(rs.getBoolean("premium"));
        account.setEmail(rs.getString("email"));
        account.setLastIp(rs.getString("last_ip"));
        account.setAutoLoginEnabled(rs.getBoolean("auto_login_enabled"));
        account.setAutoLoginUntil(rs.getLong("auto_login_until"));
        account.setRegistrationIp(rs.getString("registration_ip"));
        account.setLastSeen(rs.getLong("last_seen"));
        account.setRegistrationDate(rs.getLong("registration_date"));
        account.setTotalLogins(rs.getInt("total_logins"));
        account.setFailedAttempts(rs.getInt("failed_attempts"));
        account.setSettings(rs.getString("settings"));
        account.setTotpSecret(rs.getString("totp_secret"));
        account.setSecretAnswer(rs.getString("secret_answer"));

        return account;
    }

    private SessionData mapResultSetToSession(ResultSet rs) throws SQLException {
        // The uuid column is the primary key and so is never NULL. Its value is parsed directly
        // into a UUID.
        return new SessionData(
                UUID.fromString(rs.getString("uuid")),
                rs.getString("session_token"),
                rs.getString("ip"),
                rs.getLong("created_at"),
                rs.getLong("expires_at")
        );
    }
}
