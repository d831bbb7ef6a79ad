/*
 * Copies player accounts from another login plugin's database table into this plugin's database.
 * importFrom picks one of two importers by SourcePlugin. Each importer runs one SELECT over the
 * whole source table, builds a PlayerAccount per row and passes it to the DatabaseManager held in
 * target. Rows whose username already exists are skipped. A failure inside a row is logged and
 * counted without stopping the loop, but a failure to prepare, run or read the query propagates as
 * SQLException.
 */
package dev.zentetix.crafterslogin.database;

import dev.zentetix.crafterslogin.CraftersLogin;
import dev.zentetix.crafterslogin.models.PlayerAccount;
import dev.zentetix.crafterslogin.utils.UUIDUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.UUID;
import java.util.logging.Level;

/**
 * Imports account data from other login/auth plugins through a JDBC connection
 * to their database.
 *
 * ─── AuthMe ──────────────────────────────────────────────────────────────────
 *   Table: authme
 *   Columns read: realname, password, ip, lastlogin, regdate, regip, uuid, email
 *
 * ─── nLogin ──────────────────────────────────────────────────────────────────
 *   Table: nlogin
 *   Columns read: name, password, ipAddress, regDate, lastIp, uniqueId
 *
 * Import is non-destructive: accounts that already exist (matched by username)
 * are skipped to prevent duplication.
 */
public class PluginImportService {

    private final CraftersLogin plugin;
    /**
     * Read once in the constructor, so the plugin's database must already be available when this
     * service is built; later changes to getDatabase are not seen here.
     */
    private final DatabaseManager target;

    public enum SourcePlugin { AUTHME, NLOGIN }

    public PluginImportService(CraftersLogin plugin) {
        this.plugin = plugin;
        this.target = plugin.getDatabase();
    }

    // ── Public API ────────────────────────────────────────────────────────────

    /**
     * Import from an open JDBC connection pointing to another plugin's DB.
     * The connection is NOT closed by this method.
     *
     * @param sourceConn  connection to the source database
     * @param source      which plugin's format to parse
     * @return ImportResult with counts
     */
    public ImportResult importFrom(Connection sourceConn, SourcePlugin source) throws SQLException {
        // The switch expression covers both enum constants, so no default is needed; a null source
        // throws NullPointerException before any query runs. The caller keeps ownership of
        // sourceConn and must close it.
        return switch (source) {
            case AUTHME -> importAuthMe(sourceConn);
            case NLOGIN  -> importNLogin(sourceConn);
        };
    }

    // ── AuthMe importer ───────────────────────────────────────────────────────

    private ImportResult importAuthMe(Connection conn) throws SQLException {
        // Each row that is read without error bumps exactly one counter, so imported + skipped +
        // errors equals the rows processed. An SQLException while reading a column escapes the
        // method instead and loses the counts.
        int imported = 0, skipped = 0, errors = 0;
        String sql = "SELECT realname, password, ip, lastlogin, regdate, regip, uuid, email " +
                     "FROM authme";
        try (PreparedStatement select = conn.prepareStatement(sql);
             ResultSet rs = select.executeQuery()) {

            while (rs.next()) {
                String name          = rs.getString("realname");
                String password      = rs.getString("password");   // password hash
                String lastIp        = rs.getString("ip");
                // getLong returns 0 for SQL NULL, so a missing login or registration time is
                // stored as 0 rather than failing the row.
                long   lastSeen      = rs.getLong("lastlogin");
                long   regDate       = rs.getLong("regdate");
                String regIp         = rs.getString("regip");
                String uuidStr       = rs.getString("uuid");
                String email         = rs.getString("email");

                try {
                    // The duplicate check runs per row against the target before anything is
                    // built, which keeps the import non-destructive; an existing account is never
                    // overwritten.
                    if (target.getAccountByUsername(name).isPresent()) { skipped++; continue; }

                    // A null or empty uuid falls back to an offline UUID derived from the name. A
                    // malformed string makes UUID.fromString throw IllegalArgumentException, which
                    // the catch below counts as an error for that row only.
                    UUID offlineUUID = (uuidStr != null && !uuidStr.isEmpty())
                        ? UUID.fromString(uuidStr)
                        : UUIDUtils.generateOfflineUUID(name);

                    PlayerAccount account = new PlayerAccount();
                    account.setUsername(name);
                    // A null realname throws NullPointerException here, which ends up counted as
                    // an error. toLowerCase() uses the default locale.
                    account.setUsernameLower(name.toLowerCase());
                    account.setOfflineUuid(offlineUUID);
                    account.setPassword(normalizeHash(password));
                    account.setLastIp(lastIp);
                    // Only null falls back to the last IP; an empty regip string is stored as it
                    // is.
                    account.setRegistrationIp(regIp != null ? regIp : lastIp);
                    account.setLastSeen(lastSeen);
                    account.setRegistrationDate(regDate);
                    account.setEmail(email);
                    // Imported accounts always start as non-premium, whatever the source held.
                    account.setPremium(false);
                    target.createAccount(account);
                    imported++;
                } catch (Exception e) {
                    plugin.getLogger().log(Level.WARNING, "[Import/AuthMe] Failed to import player: " + name, e);
                    errors++;
                }
            }
        }
        return new ImportResult(SourcePlugin.AUTHME, imported, skipped, errors);
    }

    // ── nLogin importer ───────────────────────────────────────────────────────

    private ImportResult importNLogin(Connection conn) throws SQLException {
        int imported = 0, skipped = 0, errors = 0;
        // Unlike AuthMe, no email or last-login column is read, so those fields are left at
        // whatever PlayerAccount defaults to or derived below.
        String sql = "SELECT name, password, ipAddress, regDate, lastIp, uniqueId FROM nlogin";
        try (PreparedStatement select = conn.prepareStatement(sql);
             ResultSet rs = select.executeQuery()) {

            while (rs.next()) {
                String name      = rs.getString("name");
                String password  = rs.getString("password");   // password hash
                String regIp     = rs.getString("ipAddress");
                long   regDate   = rs.getLong("regDate");
                String lastIp    = rs.getString("lastIp");
                String uuidStr   = rs.getString("uniqueId");

                try {
                    if (target.getAccountByUsername(name).isPresent()) { skipped++; continue; }

                    UUID offlineUUID = (uuidStr != null && !uuidStr.isEmpty())
                        ? UUID.fromString(uuidStr)
                        : UUIDUtils.generateOfflineUUID(name);

                    PlayerAccount account = new PlayerAccount();
                    account.setUsername(name);
                    account.setUsernameLower(name.toLowerCase());
                    account.setOfflineUuid(offlineUUID);
                    account.setPassword(normalizeHash(password));
                    account.setLastIp(lastIp != null ? lastIp : regIp);
                    account.setRegistrationIp(regIp);
                    // With no last-login column, the registration date doubles as lastSeen.
                    account.setLastSeen(regDate);
                    account.setRegistrationDate(regDate);
                    account.setPremium(false);
                    target.createAccount(account);
                    imported++;
                } catch (Exception e) {
                    plugin.getLogger().log(Level.WARNING, "[Import/nLogin] Failed to import player: " + name, e);
                    errors++;
                }
            }
        }
        return new ImportResult(SourcePlugin.NLOGIN, imported, skipped, errors);
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    /**
     * Passes the stored hash through unchanged.
     * bcrypt $2a$, $2b$ and $2y$ hashes are accepted as-is;
     * any other format is stored verbatim as well.
     */
    private String normalizeHash(String raw) {
        if (raw == null) return null;
        // bcrypt $2a$, $2b$, $2y$
        if (raw.startsWith("$2a$") || raw.startsWith("$2b$") || raw.startsWith("$2y$")) return raw;
        // Anything else — store as-is
        return raw;
    }

    // ── Result DTO ────────────────────────────────────────────────────────────

    public static class ImportResult {
        private final SourcePlugin source;
        private final int imported, skipped, errors;

        /**
         * Instances are immutable snapshots of one importer run; both importers build one only
         * after their result set is fully consumed.
         */
        public ImportResult(SourcePlugin source, int imported, int skipped, int errors) {
            this.source   = source;
            this.imported = imported;
            this.skipped  = skipped;
            this.errors   = errors;
        }

        public SourcePlugin getSource()   { return source; }
        public int getImported()          { return imported; }
        public int getSkipped()           { return skipped; }
        public int getErrors()            { return errors; }

        @Override
        public String toString() {
            // For example, 3 imported, 1 skipped and 0 errors from AuthMe prints "[AUTHME]
            // Imported: 3 | Skipped: 1 | Errors: 0".
            return String.format("[%s] Imported: %d | Skipped: %d | Errors: %d",
                    source.name(), imported, skipped, errors);
        }
    }
}
