package dev.zentetix.crafterslogin.proxy;

/**
 * Enum representing the proxy mode configuration.
 */
public enum ProxyMode {
    /**
     * No proxy required - direct connections allowed
     */
    NONE("NONE"),

    /**
     * BungeeCord or BungeeCord-based proxies
     */
    BUNGEE("BUNGEE"),

    /**
     * Velocity proxy
     */
    VELOCITY("VELOCITY"),

    /**
     * Auto-detect: accepts both BungeeCord and Velocity connections
     */
    AUTO("AUTO");

    private final String configValue;

    ProxyMode(String configValue) {
        this.configValue = configValue;
    }

    public String getConfigValue() {
        return configValue;
    }

    /**
     * Parses a proxy mode from config value (case-insensitive)
     */
    public static ProxyMode fromString(String value) {
        if (value == null) return NONE;

        for (ProxyMode mode : values()) {
            if (mode.configValue.equalsIgnoreCase(value)) {
                return mode;
            }
        }
        return NONE;
    }

    /**
     * Checks if this mode requires proxy forwarding
     */
    public boolean requiresProxy() {
        return this != NONE;
    }

    /**
     * Checks if BungeeCord forwarding is accepted
     */
    public boolean acceptsBungee() {
        return this == BUNGEE || this == AUTO;
    }

    /**
     * Checks if Velocity forwarding is accepted
     */
    public boolean acceptsVelocity() {
        return this == VELOCITY || this == AUTO;
    }
}
