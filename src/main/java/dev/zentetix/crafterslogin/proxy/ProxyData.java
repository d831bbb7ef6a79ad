/*
 * Holds the result of inspecting a connection's handshake. One of three constructors fixes its
 * shape: a forwarded connection carrying the real IP, UUID, skin data and BungeeGuard token; an
 * invalid one carrying only the hostname and an error; or a direct one carrying only the hostname.
 * The fields are final, so what isValid, isProxied and the getters return is fixed by the
 * constructor that was used.
 */
package dev.zentetix.crafterslogin.proxy;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.UUID;

/**
 * Data class holding extracted proxy information from a player's connection.
 */
public class ProxyData {

    /**
     * Type of proxy detected
     */
    public enum ProxyType {
        BUNGEE_CORD,
        VELOCITY,
        /**
         * NONE marks a direct connection, which is still valid. The two-argument constructor pairs
         * INVALID with valid set to false.
         */
        NONE,
        INVALID
    }

    private final String hostname;
    private final String realIp;
    private final UUID uuid;
    private final String skinBlob;
    private final String bungeeGuardToken;
    private final ProxyType proxyType;
    private final boolean valid;
    private final String errorMessage;

    /**
     * Creates a new ProxyData instance with validated proxy information
     */
    public ProxyData(String hostname, String realIp, UUID uuid, String skinBlob, String bungeeGuardToken, ProxyType proxyType) {
        this.hostname = hostname;
        this.realIp = realIp;
        this.uuid = uuid;
        this.skinBlob = skinBlob;
        this.bungeeGuardToken = bungeeGuardToken;
        this.proxyType = proxyType;
        // The connection is marked valid whatever proxyType is passed, so isProxied, not isValid,
        // is what separates a forwarded connection from a direct one.
        this.valid = true;
        this.errorMessage = null;
    }

    /**
     * Creates an invalid ProxyData instance
     */
    public ProxyData(String hostname, String errorMessage) {
        // The hostname is kept for logging, and every forwarded field stays null, so callers must
        // check isValid before reading them.
        this.hostname = hostname;
        this.realIp = null;
        this.uuid = null;
        this.skinBlob = null;
        this.bungeeGuardToken = null;
        this.proxyType = ProxyType.INVALID;
        this.valid = false;
        this.errorMessage = errorMessage;
    }

    /**
     * Creates a ProxyData for direct connections (no proxy)
     */
    public ProxyData(String hostname) {
        // A direct connection carries no forwarded data. Like the invalid case, its realIp and
        // uuid are null, but valid is true.
        this.hostname = hostname;
        this.realIp = null;
        this.uuid = null;
        this.skinBlob = null;
        this.bungeeGuardToken = null;
        this.proxyType = ProxyType.NONE;
        this.valid = true;
        this.errorMessage = null;
    }

    public String getHostname() {
        return hostname;
    }

    public String getRealIp() {
        return realIp;
    }

    /**
     * Gets the real IP as an InetAddress
     */
    public InetAddress getRealAddress() {
        // Invalid and direct instances have no realIp, so null is returned without any address
        // lookup.
        if (realIp == null) return null;
        try {
            // A literal IP string is parsed without a DNS query. A hostname may trigger a lookup,
            // and if it cannot be resolved the method returns null.
            return InetAddress.getByName(realIp);
        } catch (UnknownHostException e) {
            return null;
        }
    }

    public UUID getUuid() {
        return uuid;
    }

    public String getSkinBlob() {
        return skinBlob;
    }

    public String getBungeeGuardToken() {
        return bungeeGuardToken;
    }

    public ProxyType getProxyType() {
        return proxyType;
    }

    public boolean isValid() {
        return valid;
    }

    public boolean isProxied() {
        // True only for BUNGEE_CORD and VELOCITY.
        return proxyType != ProxyType.NONE && proxyType != ProxyType.INVALID;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Checks if BungeeGuard token is present
     */
    public boolean hasBungeeGuardToken() {
        // An empty token counts as absent, so a proxy that forwards a blank token is treated the
        // same as one that sends none.
        return bungeeGuardToken != null && !bungeeGuardToken.isEmpty();
    }

    @Override
    public String toString() {
        // The invalid check comes first, so the error message is shown even when the hostname is
        // known.
        if (!valid) {
            return "ProxyData{INVALID: " + errorMessage + "}";
        }
        if (proxyType == ProxyType.NONE) {
            return "ProxyData{DIRECT: hostname=" + hostname + "}";
        }
        // Only the presence of a token is shown, as "***", never its value. The hostname and skin
        // data are left out of the proxied form.
        return "ProxyData{" + proxyType + ": realIp=" + realIp
                + ", uuid=" + uuid
                + (hasBungeeGuardToken() ? ", token=***" : "") + "}";
    }
}
