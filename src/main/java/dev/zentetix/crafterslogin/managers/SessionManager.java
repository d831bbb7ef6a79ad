/*
 * Keeps logged-in players' sessions in memory and mirrors their creation and removal into the
 * database on background tasks. createSession builds a SessionData with a random token and an
 * expiry, then stores it. getSession and cleanupExpiredSessions evict expired sessions, and
 * tryRestoreSession decides whether a returning player can skip login. Per-player failure counts
 * and last attempt times live beside the sessions, and createSession clears both on a successful
 * login.
 */
package dev.zentetix.crafterslogin.managers;

import dev.zentetix.crafterslogin.CraftersLogin;
import dev.zentetix.crafterslogin.database.DatabaseManager;
import dev.zentetix.crafterslogin.models.SessionData;

import java.sql.SQLException;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.bukkit.Bukkit;

public class SessionManager {

    private final CraftersLogin plugin;
    private final DatabaseManager database;

    // Active sessions in memory
    private final Map<UUID, SessionData> activeSessions;
    // Time of the last login attempt per player
    private final Map<UUID, Long> loginAttempts;
    // Failed login attempts per player
    private final Map<UUID, Integer> failedAttempts;

    public SessionManager(CraftersLogin plugin) {
        this.plugin = plugin;
        this.database = plugin.getDatabase();
        this.activeSessions = new ConcurrentHashMap<>();
        this.loginAttempts = new ConcurrentHashMap<>();
        this.failedAttempts = new ConcurrentHashMap<>();
    }

    /**
     * Check if player is currently authenticated
     */
    public boolean isAuthenticated(UUID uuid) {
        // Presence alone counts here: an expired session still reports true until getSession or
        // cleanupExpiredSessions removes it.
        return activeSessions.containsKey(uuid);
    }

    /**
     * Create a new login session
     */
    public void createSession(UUID uuid, String ip) {
        int duration = plugin.getConfig().getInt("session.duration", 10);
        long expiresAt;

        if (duration > 0) {
            // Example: the default 10 minutes gives now + 10 * 60 * 1000 = 600000 ms. Zero or a
            // negative value makes the session never expire.
            expiresAt = System.currentTimeMillis() + (duration * 60 * 1000L);
        } else {
            expiresAt = Long.MAX_VALUE; // Never expires
        }

        SessionData session = new SessionData(
                uuid,
                UUID.randomUUID().toString(),
                ip,
                System.currentTimeMillis(),
                expiresAt
        );

        // Save to database asynchronously
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            // The four writes share one try block, so an SQLException stops the remaining writes
            // and is only logged. The in-memory session is kept either way.
            try {
                database.createSession(session);
                database.updateLastSeen(uuid, ip);
                database.updateTotalLogins(uuid);
                database.resetFailedAttempts(uuid);
            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "Failed to create session", e);
            }
        });

        // Store in memory
        activeSessions.put(uuid, session);
        // The memory copy was stored without waiting for the database. Clearing both per-player
        // records means failures before this login no longer count.
        failedAttempts.remove(uuid);
        loginAttempts.remove(uuid);
    }

    /**
     * Remove/end a session
     */
    public void removeSession(UUID uuid) {
        activeSessions.remove(uuid);

        // Remove from database
        if (plugin.isEnabled()) {
            // Bukkit refuses to schedule tasks for a disabled plugin, so during shutdown the else
            // branch deletes the row synchronously instead.
            Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                try {
                    database.deleteSession(uuid);
                } catch (SQLException e) {
                    plugin.getLogger().log(Level.SEVERE, "Failed to delete session", e);
                }
            });
        } else {
            try {
                database.deleteSession(uuid);
            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "Failed to delete session", e);
            }
        }
    }

    /**
     * Get session data
     */
    public Optional<SessionData> getSession(UUID uuid) {
        SessionData session = activeSessions.get(uuid);
        if (session != null) {
            // Expired sessions are dropped on read, so callers see the same empty result as when
            // there is no session.
            if (session.isExpired()) {
                activeSessions.remove(uuid);
                return Optional.empty();
            }
            return Optional.of(session);
        }
        return Optional.empty();
    }

    /**
     * Try to auto-login via session
     */
    public boolean tryRestoreSession(UUID uuid, String ip) {
        SessionData session = activeSessions.get(uuid);
        // Unlike getSession, this leaves an expired session in the map. With same-ip-only on, the
        // address must equal the one stored by createSession.
        if (session != null && !session.isExpired()) {
            // Check IP match if required
            boolean sameIpOnly = plugin.getConfig().getBoolean("session.same-ip-only", true);
            if (sameIpOnly && !session.getIp().equals(ip)) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Record a failed login attempt
     */
    public void recordFailedAttempt(UUID uuid) {
        int attempts = failedAttempts.getOrDefault(uuid, 0) + 1;
        failedAttempts.put(uuid, attempts);

        // The database counter is raised on a background task, so it may trail the in-memory
        // count, which is what getFailedAttempts returns.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                database.incrementFailedAttempts(uuid);
            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "Failed to increment attempts", e);
            }
        });
    }

    /**
     * Get failed attempts count
     */
    public int getFailedAttempts(UUID uuid) {
        return failedAttempts.getOrDefault(uuid, 0);
    }

    /**
     * Record login attempt time
     */
    public void recordLoginAttempt(UUID uuid) {
        loginAttempts.put(uuid, System.currentTimeMillis());
    }

    /**
     * Get last login attempt time
     */
    public Long getLoginAttemptTime(UUID uuid) {
        return loginAttempts.get(uuid);
    }

    /**
     * Clean up expired sessions from memory
     */
    public void cleanupExpiredSessions() {
        // Each evicted UUID is also passed to plugin.removeAuthenticated while the map is being
        // filtered.
        activeSessions.entrySet().removeIf(entry -> {
            if (entry.getValue().isExpired()) {
                plugin.removeAuthenticated(entry.getKey());
                return true;
            }
            return false;
        });
    }
}
