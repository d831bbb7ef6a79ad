package dev.zentetix.crafterslogin.proxy;

import dev.zentetix.crafterslogin.CraftersLogin;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/**
 * Decides the proxy mode of this server. The mode comes from proxy.mode in config.yml; AUTO
 * resolves it from the server's own proxy settings: Paper's config/paper-global.yml
 * (proxies.velocity, which also holds the forwarding secret), else spigot.yml
 * (settings.bungeecord), else NONE.
 */
public class ProxyValidator {

    private static final String PAPER_GLOBAL = "config/paper-global.yml";
    private static final String SPIGOT = "spigot.yml";

    private final CraftersLogin plugin;

    private ProxyMode proxyMode = ProxyMode.NONE;
    private String detectedSource = "none";
    private String velocitySecret = "";
    private boolean initialized = false;

    public ProxyValidator(CraftersLogin plugin) {
        this.plugin = plugin;
    }

    /**
     * Reads the configured mode and the server's proxy settings. The secret is read whatever the
     * mode, so an explicit VELOCITY mode still validates forwarding with Paper's secret.
     */
    public void initialize() {
        ProxyMode configured = ProxyMode.fromString(plugin.getConfig().getString("proxy.mode", "AUTO"));

        Map<?, ?> velocity = section(load(PAPER_GLOBAL), "proxies", "velocity");
        boolean paperVelocity = velocity != null && Boolean.TRUE.equals(velocity.get("enabled"));
        if (velocity != null && velocity.get("secret") != null) {
            velocitySecret = velocity.get("secret").toString();
        }

        Map<?, ?> spigotSettings = section(load(SPIGOT), "settings");
        boolean bungeeCord = spigotSettings != null && Boolean.TRUE.equals(spigotSettings.get("bungeecord"));

        if (configured != ProxyMode.AUTO) {
            proxyMode = configured;
            detectedSource = "config.yml (proxy.mode)";
        } else if (paperVelocity) {
            proxyMode = ProxyMode.VELOCITY;
            detectedSource = PAPER_GLOBAL + " (proxies.velocity.enabled)";
        } else if (bungeeCord) {
            proxyMode = ProxyMode.BUNGEE;
            detectedSource = SPIGOT + " (settings.bungeecord)";
        } else {
            proxyMode = ProxyMode.NONE;
            detectedSource = "auto-detect (no proxy settings found)";
        }

        initialized = true;
        plugin.getLogger().info("[Proxy] Mode: " + proxyMode + " (source: " + detectedSource + ")");
    }

    /**
     * A missing or unreadable file reads as empty.
     */
    private Map<?, ?> load(String path) {
        File file = new File(path);
        if (!file.isFile()) {
            return null;
        }
        try (Reader reader = new FileReader(file)) {
            Object root = new Yaml().load(reader);
            return root instanceof Map ? (Map<?, ?>) root : null;
        } catch (Exception e) {
            plugin.getLogger().warning("[Proxy] Could not read " + path + ": " + e.getMessage());
            return null;
        }
    }

    private Map<?, ?> section(Map<?, ?> root, String... path) {
        Object current = root;
        for (String key : path) {
            if (!(current instanceof Map)) {
                return null;
            }
            current = ((Map<?, ?>) current).get(key);
        }
        return current instanceof Map ? (Map<?, ?>) current : null;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public ProxyMode getProxyMode() {
        return proxyMode;
    }

    /**
     * Names where the mode came from, for log lines.
     */
    public String getDetectedSource() {
        return detectedSource;
    }

    /**
     * Velocity's modern forwarding secret from paper-global.yml, empty when none is set.
     */
    public String getVelocitySecret() {
        return velocitySecret;
    }

    public String getDirectConnectionKickMessage() {
        return plugin.getMessageManager().getMessageNoPrefix("proxy.proxy-required");
    }

    public String getPluginMissingKickMessage() {
        return plugin.getMessageManager().getMessageNoPrefix("proxy.plugin-missing");
    }
}
