package dev.zentetix.crafterslogin.utils;

import java.io.UnsupportedEncodingException;
import java.util.UUID;

public class UUIDUtils {

    /**
     * Generates an offline UUID for a player based on their username.
     *
     * The username, as typed, is prefixed with "OfflinePlayer:" and turned into
     * a name-based (version 3, MD5) UUID, the same UUID the server gives the player.
     *
     * @param username The player's username
     * @return The generated offline UUID
     */
    public static UUID generateOfflineUUID(String username) {
        try {
            // A null username throws NullPointerException.
            return UUID.nameUUIDFromBytes(("OfflinePlayer:" + username).getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // Every Java platform is required to support UTF-8, so this branch is not expected to
            // run.
            throw new RuntimeException("UTF-8 encoding not supported", e);
        }
    }

    /**
     * Checks if a UUID is in version 4 format (Mojang/premium).
     * Version 4 UUIDs have specific version bits set.
     *
     * @param uuid The UUID to check
     * @return true if the UUID is version 4, false otherwise
     */
    public static boolean isVersion4(UUID uuid) {
        return uuid.version() == 4;
    }

    /**
     * Checks if a UUID is in version 3 format (offline).
     * Version 3 UUIDs use MD5 hashes.
     *
     * @param uuid The UUID to check
     * @return true if the UUID is version 3, false otherwise
     */
    public static boolean isVersion3(UUID uuid) {
        return uuid.version() == 3;
    }

    /**
     * Converts a string to a UUID, handling null or empty strings gracefully.
     *
     * @param uuidStr The UUID string
     * @return The UUID, or null if the string is invalid
     */
    public static UUID fromString(String uuidStr) {
        // Never throws. Null, empty and malformed strings all return null, so callers must check
        // for null.
        if (uuidStr == null || uuidStr.isEmpty()) {
            return null;
        }
        try {
            return UUID.fromString(uuidStr);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Checks if a UUID appears to be an offline UUID based on the username.
     * This generates the offline UUID from the username and compares it.
     *
     * @param uuid The UUID to check
     * @param username The username to compare against
     * @return true if the UUID matches the offline UUID for the username
     */
    public static boolean isOfflineUUID(UUID uuid, String username) {
        // A null uuid throws NullPointerException.
        UUID offlineUUID = generateOfflineUUID(username);
        return uuid.equals(offlineUUID);
    }
}
