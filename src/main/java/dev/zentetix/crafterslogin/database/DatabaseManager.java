/*
 * Contract every storage backend fulfils: lifecycle calls, raw Connection access, and account and
 * session reads and writes keyed mostly by UUID. The migration service calls connect, then
 * createTables, and disconnects at the end. Lookups that may find nothing return Optional rather
 * than null, and every method reports storage errors as SQLException.
 */
package dev.zentetix.crafterslogin.database;

import dev.zentetix.crafterslogin.models.PlayerAccount;
import dev.zentetix.crafterslogin.models.SessionData;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

public interface DatabaseManager {
    void connect() throws SQLException;
    void disconnect() throws SQLException;
    /**
     * Callers in this package close each returned connection after a single use, so a connection
     * is requested per operation.
     */
    Connection getConnection() throws SQLException;
    void createTables() throws SQLException;
    
    void createAccount(PlayerAccount account) throws SQLException;
    void updateAccount(PlayerAccount account) throws SQLException;
    void deleteAccount(UUID uuid) throws SQLException;
    
    Optional<PlayerAccount> getAccountByUuid(UUID uuid) throws SQLException;
    Optional<PlayerAccount> getAccountByUsername(String username) throws SQLException;
    List<PlayerAccount> getAccountsByIp(String ip) throws SQLException;
    int getAccountCountByIp(String ip) throws SQLException;
    int getAccountCount() throws SQLException;
    int getPremiumAccountCount() throws SQLException;
    
    void incrementFailedAttempts(UUID uuid) throws SQLException;
    void resetFailedAttempts(UUID uuid) throws SQLException;
    void updateLastSeen(UUID uuid, String ip) throws SQLException;
    void updateTotalLogins(UUID uuid) throws SQLException;
    
    void createSession(SessionData session) throws SQLException;
    void deleteSession(UUID uuid) throws SQLException;
    Optional<SessionData> getSession(UUID uuid) throws SQLException;
    
    int purgeInactiveAccounts(int daysInactive) throws SQLException;
}
