package dev.zentetix.crafterslogin.managers;

import dev.zentetix.crafterslogin.CraftersLogin;
import dev.zentetix.crafterslogin.database.DatabaseManager;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

/**
 * Anti-alt registration limits and a per-IP failed-login counter, both held in memory.
 */
public class SecurityManager {

    private final CraftersLogin plugin;
    private final DatabaseManager database;

    // Track accounts per IP in memory for quick anti-alt checks
    private final Map<String, Integer> ipAccountCounts;
    // Track failed attempts per IP
    private final Map<String, Integer> ipFailedAttempts;

    public SecurityManager(CraftersLogin plugin) {
        this.plugin = plugin;
        this.database = plugin.getDatabase();
        this.ipAccountCounts = new ConcurrentHashMap<>();
        this.ipFailedAttempts = new ConcurrentHashMap<>();
    }

    /**
     * Check if registration is allowed from this IP (anti-multi-account)
     */
    public boolean canRegister(String ip) {
        if (!plugin.getConfig().getBoolean("security.anti-alts.enabled", true)) {
            return true;
        }

        // Check whitelist
        List<String> whitelist = plugin.getConfig().getStringList("security.anti-alts.whitelisted-ips");
        if (whitelist.contains(ip)) {
            return true;
        }

        // A non-positive limit disables the check
        int maxAccounts = plugin.getConfig().getInt("security.anti-alts.max-accounts-per-ip", 3);
        if (maxAccounts <= 0) {
            return true;
        }

        // Check cache
        Integer count = ipAccountCounts.get(ip);
        // The cache can only deny. Below the limit the database is asked again and its count
        // overwrites the cached one.
        if (count != null && count >= maxAccounts) {
            return false;
        }

        // Check database
        try {
            int dbCount = database.getAccountCountByIp(ip);
            // Update cache
            ipAccountCounts.put(ip, dbCount);

            // Example with a limit of 3: 2 accounts allows registration, 3 denies it.
            return dbCount < maxAccounts;
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to check account count", e);
            return false; // Fail closed: deny registration if DB error occurs
        }
    }

    /**
     * Record a new account registration from IP
     */
    public void recordRegistration(String ip) {
        // Raises the cached count so the next canRegister can deny without a query. The next
        // database read replaces it.
        ipAccountCounts.merge(ip, 1, Integer::sum);
    }

    /**
     * Record a failed login attempt from IP
     */
    public void recordFailedLogin(String ip) {
        int attempts = ipFailedAttempts.getOrDefault(ip, 0) + 1;
        ipFailedAttempts.put(ip, attempts);
    }

    /**
     * Reset failed login counter for IP
     */
    public void resetFailedLogins(String ip) {
        ipFailedAttempts.remove(ip);
    }

    /**
     * Get remaining attempts before ban
     */
    public int getRemainingAttempts(String ip) {
        int maxAttempts = plugin.getConfig().getInt("security.max-failed-attempts", 5);
        int current = ipFailedAttempts.getOrDefault(ip, 0);
        // Clamped at 0: a limit of 5 with 7 failures gives 0, not -2.
        return Math.max(0, maxAttempts - current);
    }

    /**
     * Validate that a Minecraft username is valid
     */
    public boolean isValidName(String name) {
        if (name == null || name.isEmpty()) {
            return false;
        }
        // 1-16 chars, alphanumeric and underscore only.
        if (name.length() > 16) return false;
        // Only ASCII letters, digits and underscore pass, so any other letter is rejected.
        return name.matches("^[a-zA-Z0-9_]+$");
    }

    /**
     * Check if player should be blocked due to brute force
     */
    public boolean checkBruteForce(String ip, UUID uuid) {
        int maxAttempts = plugin.getConfig().getInt("security.max-failed-attempts", 5);
        int currentAttempts = ipFailedAttempts.getOrDefault(ip, 0);

        // Blocks once the count reaches the limit. Nothing in this class decays the count; only
        // resetFailedLogins lowers it.
        if (currentAttempts >= maxAttempts) {
            return true;
        }
        return false;
    }
}
