package dev.zentetix.crafterslogin.models;

import java.util.UUID;

/**
 * A login session bound to a player and an IP. Times are epoch milliseconds; Long.MAX_VALUE as
 * expiry means the session never expires.
 */
public class SessionData {

    private final UUID uuid;
    private final String sessionToken;
    private final String ip;
    private final long createdAt;
    private final long expiresAt;

    public SessionData(UUID uuid, String sessionToken, String ip, long createdAt, long expiresAt) {
        this.uuid = uuid;
        this.sessionToken = sessionToken;
        this.ip = ip;
        this.createdAt = createdAt;
        this.expiresAt = expiresAt;
    }

    public UUID getUuid() {
        return uuid;
    }

    public String getSessionToken() {
        return sessionToken;
    }

    public String getIp() {
        return ip;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public long getExpiresAt() {
        return expiresAt;
    }

    public boolean isExpired() {
        return System.currentTimeMillis() > expiresAt;
    }
}
