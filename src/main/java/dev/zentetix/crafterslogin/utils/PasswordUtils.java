package dev.zentetix.crafterslogin.utils;

import at.favre.lib.crypto.bcrypt.BCrypt;
import at.favre.lib.crypto.bcrypt.LongPasswordStrategies;
import at.favre.lib.crypto.bcrypt.LongPasswordStrategy;

/**
 * Password hashing for the accounts table. BCRYPT is the one algorithm the plugin names for
 * {@code password.algorithm}; any other name is hashed with BCRYPT too.
 */
public class PasswordUtils {

    /**
     * Passwords over bcrypt's 72-byte limit are cut there, as other bcrypt implementations do.
     */
    private static final LongPasswordStrategy LONG_PASSWORDS =
            LongPasswordStrategies.truncate(BCrypt.Version.VERSION_2A);

    /**
     * Hashes a password with the configured algorithm.
     *
     * @param password The plain password
     * @param algorithm The configured algorithm name, e.g. "BCRYPT"
     * @param bcryptRounds The bcrypt cost factor, kept within 4 to 31
     * @return The encoded hash, e.g. "$2a$10$..."
     */
    public static String hashPassword(String password, String algorithm, int bcryptRounds) {
        int cost = Math.max(BCrypt.MIN_COST, Math.min(BCrypt.MAX_COST, bcryptRounds));
        return BCrypt.with(BCrypt.Version.VERSION_2A, LONG_PASSWORDS).hashToString(cost, password.toCharArray());
    }

    /**
     * Checks a password against a stored hash. The format is read from the hash itself, so bcrypt
     * $2a$, $2b$ and $2y$ hashes (imported from AuthMe or nLogin) verify as well.
     *
     * @param password The plain password
     * @param storedHash The stored hash; null, empty or unknown formats never match
     * @return true if the password matches
     */
    public static boolean verifyPassword(String password, String storedHash) {
        if (password == null || storedHash == null || storedHash.isEmpty()) {
            return false;
        }
        if (storedHash.startsWith("$2a$") || storedHash.startsWith("$2b$") || storedHash.startsWith("$2y$")) {
            try {
                return BCrypt.verifyer(BCrypt.Version.VERSION_2A, LONG_PASSWORDS)
                        .verify(password.toCharArray(), storedHash).verified;
            } catch (IllegalArgumentException e) {
                // Malformed hash
                return false;
            }
        }
        return false;
    }
}
