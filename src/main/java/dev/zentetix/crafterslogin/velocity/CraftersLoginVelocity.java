/*
 * Velocity proxy side of CraftersLogin: it prepares the data folder, loads proxy-config.yml and
 * messages-proxy.yml, opens the premium database and wires up the premium listeners and three
 * plugin-message channels. A per-player flag in a concurrent map records whether a backend has
 * reported that player logged in: it is set false on proxy login, flipped true by an AUTH_STATE
 * message from a backend, and removed on disconnect. Each time a player lands on a backend, two
 * 200 ms delayed tasks tell that backend the stored flag and prove the player came through the
 * proxy. onInitialize must run first, since the listeners and premium manager are built there.
 */
package dev.zentetix.crafterslogin.velocity;

import com.google.inject.Inject;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.connection.LoginEvent;
import com.velocitypowered.api.event.connection.PluginMessageEvent;
import com.velocitypowered.api.event.player.ServerConnectedEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.ServerConnection;
import com.velocitypowered.api.proxy.messages.ChannelIdentifier;
import com.velocitypowered.api.proxy.messages.MinecraftChannelIdentifier;
import com.velocitypowered.api.proxy.server.RegisteredServer;

import dev.zentetix.crafterslogin.libs.slf4j.Logger;
import dev.zentetix.crafterslogin.utils.MojangAPI;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.yaml.snakeyaml.Yaml;

/**
 * Velocity proxy entry point of CraftersLogin.
 */
@Plugin(
    id = "crafterslogin",
    name = "CraftersLogin",
    version = "2.1",
    authors = {"ExampleAuthor"}
)
public class CraftersLoginVelocity {

    private final ProxyServer server;
    private final Logger logger;
    private final Path dataDirectory;

    // Full names are "crafterslogin:premium", "crafterslogin:verify" and
    // "crafterslogin:auth_state"; the first two carry proxy-to-backend messages, the last carries
    // backend-to-proxy logins.
    private final ChannelIdentifier premiumChannel;
    private final ChannelIdentifier verifyChannel;
    private final ChannelIdentifier authStateChannel;

    // Raw YAML trees, never null after loading: a missing, empty or unreadable file leaves an
    // empty map.
    private Map<String, Object> config;
    private Map<String, Object> messages;

    // database and premiumManager stay null when the database can't be opened or isn't connected,
    // and that null is what the listeners receive.
    private VelocityDatabase database;
    private MojangAPI mojangAPI;
    private PremiumManager premiumManager;
    private PremiumCacheManager cacheManager;
    // A missing UUID reads as not authenticated everywhere it is looked up, so an absent entry and
    // a false entry behave the same.
    private Map<UUID, Boolean> authenticatedPlayers = new ConcurrentHashMap<>();

    // Velocity injects these through Guice; the channel identifiers are built here so they exist
    // before any event handler runs.
    @Inject
    public CraftersLoginVelocity(ProxyServer server, Logger logger, @DataDirectory Path dataDirectory) {
        this.server = server;
        this.logger = logger;
        this.dataDirectory = dataDirectory;
        this.premiumChannel = MinecraftChannelIdentifier.create("crafterslogin", "premium");
        this.verifyChannel = MinecraftChannelIdentifier.create("crafterslogin", "verify");
        this.authStateChannel = MinecraftChannelIdentifier.create("crafterslogin", "auth_state");
    }

    @Subscribe
    public void onInitialize(ProxyInitializeEvent event) {
        logger.info("CraftersLogin v2.1 [VELOCITY MODE] - Initializing...");

        // Create data directory if it doesn't exist
        File dir = dataDirectory.toFile();
        // The folder must exist before loadConfig and loadMessages try to write their default
        // files into it.
        if (!dir.exists()) {
            dir.mkdirs();
        }

        // Load configuration
        loadConfig();
        // Config and messages are loaded before the database and listeners because the database
        // factory reads config and PremiumLoginListener is handed the messages map.
        loadMessages();

        // Initialize database
        initDatabase();

        // Initialize components
        cacheManager = new PremiumCacheManager();
        // The PremiumCacheManager made here replaces the one initDatabase created, so the
        // listeners below get this instance.
        mojangAPI = new MojangAPI();

        // Initialize premium manager
        if (database != null && database.isConnected()) {
            // Premium features need a live connection; a database object that exists but reports
            // not connected is treated the same as a failed open.
            premiumManager = new PremiumManager(database, mojangAPI, logger);
            premiumManager.createTable();
            logger.info("[Premium] Database connected - premium system active");
        } else {
            logger.warn("[Premium] No database connection - premium features disabled");
            logger.warn("[Premium] Configure MySQL in config.yml to enable premium auto-login");
            premiumManager = null;
        }

        // Register events
        server.getEventManager().register(this, new PremiumLoginListener(premiumManager, cacheManager, mojangAPI, logger, premiumChannel, messages));
        // Both listeners are registered even with premiumManager null, so they run whether or not
        // the premium system is active.
        server.getEventManager().register(this, new SpigotMessageListener(server, cacheManager, premiumManager, logger, premiumChannel, verifyChannel));

        // Register outgoing channel so proxy can send messages to backends
        server.getChannelRegistrar().register(premiumChannel);
        // Register outgoing channel so proxy can send proxy-present messages to backends
        server.getChannelRegistrar().register(verifyChannel);
        // Incoming: the AUTH_STATE a backend sends when a player logs in there
        server.getChannelRegistrar().register(authStateChannel);

        // Only premium and verify are logged, though auth_state is registered too.
        logger.info("CraftersLogin [VELOCITY] enabled successfully!");
        logger.info("[Channel] Registered outgoing channels:");
        logger.info("[Channel]  - premiumChannel: (ID: {})", premiumChannel.getId());
        logger.info("[Channel]  - verifyChannel: (ID: {})", verifyChannel.getId());
        logger.info("[Premium] Auto-login system active. Use /premium in Spigot to enable.");
    }

    /**
     * Initialize the database from the loaded proxy-config.yml
     */
    private void initDatabase() {
        try {
            // The factory picks MySQL or H2 from config; if it throws, database keeps its previous
            // value, which is null on first start.
            database = VelocityDatabaseFactory.createDatabase(config, dataDirectory, logger);
            premiumManager = new PremiumManager(database, mojangAPI, logger);
            cacheManager = new PremiumCacheManager();
            // Asks the factory again only to label the log line; it does not reread the database
            // object.
            String dbType = VelocityDatabaseFactory.isMySQL(config) ? "MySQL" : "H2";
            logger.info("[Premium] Database initialized (" + dbType + " mode)");
        } catch (Exception e) {
            logger.error("[Premium] Failed to initialize database: " + e.getMessage());
            logger.warn("[Premium] No database connection - premium features disabled");
            logger.warn("[Premium] Check database configuration in proxy-config.yml");
        }
    }

    /**
     * Load proxy-config.yml for Velocity-specific settings
     */
    @SuppressWarnings("unchecked")
    private void loadConfig() {
        // Resolved inside the data directory, which onInitialize has already created.
        File configFile = new File(dataDirectory.toFile(), "proxy-config.yml");

        // Create default config if it doesn't exist
        if (!configFile.exists()) {
            // A copy of proxy-config.yml packed in the jar is preferred; the hard-coded text below
            // is used only when that resource is absent.
            try (InputStream is = getClass().getResourceAsStream("/proxy-config.yml")) {
                if (is != null) {
                    Files.copy(is, configFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    logger.info("Created default proxy-config.yml");
                } else {
                    // Create minimal config
                    String defaultConfig = "# CraftersLogin Proxy Configuration\n" +
                            "proxy-config-version: 5\n" +
                            "\n" +
                            "# Server configuration\n" +
                            "auth-server: \"auth\"\n" +
                            "lobby-server: \"lobby\"\n" +
                            "\n" +
                            "# Messages\n" +
                            "kick-messages:\n" +
                            "  not-authenticated: \"You must authenticate before joining this server.\"\n" +
                            "  auth-server-only: \"You can only connect to this server through the proxy.\"\n";
                    // If writing fails, the exception is logged below and the read that follows
                    // also fails, leaving config empty.
                    try (FileWriter writer = new FileWriter(configFile)) {
                        writer.write(defaultConfig);
                    }
                    logger.info("Created default proxy-config.yml");
                }
            } catch (Exception e) {
                logger.error("Failed to create proxy-config.yml", e);
            }
        }

        // Load the config
        try (FileReader reader = new FileReader(configFile)) {
            Yaml yaml = new Yaml();
            // A top-level YAML value that is not a mapping throws ClassCastException here, which
            // the catch turns into an empty map.
            config = (Map<String, Object>) yaml.load(reader);
            // SnakeYAML returns null for a file with no documents, such as an empty one.
            if (config == null) {
                config = new HashMap<>();
            }
            logger.info("Loaded proxy-config.yml");
        } catch (Exception e) {
            logger.error("Failed to load proxy-config.yml", e);
            // Falling back to an empty map lets later lookups such as the database factory run
            // instead of hitting null.
            config = new HashMap<>();
        }
    }

    /**
     * Load messages-proxy.yml for proxy-specific messages
     */
    @SuppressWarnings("unchecked")
    private void loadMessages() {
        // Same create-then-load steps as loadConfig, for the message texts.
        File messagesFile = new File(dataDirectory.toFile(), "messages-proxy.yml");

        // Create default messages if it doesn't exist
        if (!messagesFile.exists()) {
            try (InputStream is = getClass().getResourceAsStream("/messages-proxy.yml")) {
                if (is != null) {
                    Files.copy(is, messagesFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    logger.info("Created default messages-proxy.yml");
                } else {
                    // Create minimal messages - format: messages-proxy-version: 5
                    String defaultMessages = "# =====================================================\n" +
                            "#   CraftersLogin Proxy - Messages\n" +
                            "#   Use & for colors. Supports HEX: &#RRGGBB\n" +
                            "# =====================================================\n" +
                            "\n" +
                            "messages-proxy-version: 5\n" +
                            "\n" +
                            "proxy:\n" +
                            "  connecting-auth-server: \"&eConnecting you to authentication server...\"\n" +
                            "  auth-required: \"&cYou must authenticate before joining this server.\"\n" +
                            "  session-restored: \"&aYour session has been restored. Welcome back!\"\n" +
                            "  redirecting-to-server: \"&aRedirecting you to &f{server}&a...\"\n";
                    try (FileWriter writer = new FileWriter(messagesFile)) {
                        writer.write(defaultMessages);
                    }
                    logger.info("Created default messages-proxy.yml");
                }
            } catch (Exception e) {
                logger.error("Failed to create messages-proxy.yml", e);
            }
        }

        // Load the messages
        try (FileReader reader = new FileReader(messagesFile)) {
            Yaml yaml = new Yaml();
            // Same rules as config: a non-mapping top level or a read failure yields an empty map,
            // and an empty file yields null, replaced just below.
            messages = (Map<String, Object>) yaml.load(reader);
            if (messages == null) {
                messages = new HashMap<>();
            }
            logger.info("Loaded messages-proxy.yml");
        } catch (Exception e) {
            logger.error("Failed to load messages-proxy.yml", e);
            messages = new HashMap<>();
        }
    }

    @Subscribe
    public void onLogin(LoginEvent event) {
        Player player = event.getPlayer();
        // The false entry put next also resets any true flag left for this UUID.
        logger.info("Player {} connecting through proxy", player.getUsername());

        // Mark player as not authenticated initially
        authenticatedPlayers.put(player.getUniqueId(), false);
    }

    @Subscribe
    public void onServerConnected(ServerConnectedEvent event) {
        Player player = event.getPlayer();
        // This local server shadows the field, so the scheduler is reached through this.server
        // below.
        RegisteredServer server = event.getServer();

        // Send authentication status to the backend server
        Boolean isAuthenticated = authenticatedPlayers.getOrDefault(player.getUniqueId(), false);

        // Send message to backend server about authentication status, once the player is on it:
        // during this event his current server is not the new one yet
        this.server.getScheduler().buildTask(this, () -> sendAuthStatusToBackend(player, server, isAuthenticated))
                .delay(200L, TimeUnit.MILLISECONDS).schedule();

        // Also send proxy verification message to prove this player joined through the proxy
        sendProxyVerificationToBackend(player, server);

        // The flag is read when the event fires and that value is sent after the delay, so an
        // AUTH_STATE arriving within those 200 ms is not in this message.
        logger.info("Player {} connected to server {}, authenticated: {}",
                player.getUsername(),
                server.getServerInfo().getName(),
                isAuthenticated);
    }

    @Subscribe
    public void onDisconnect(DisconnectEvent event) {
        Player player = event.getPlayer();
        // Dropping the entry means a reconnect starts unauthenticated again at onLogin.
        authenticatedPlayers.remove(player.getUniqueId());
        logger.info("Player {} disconnected from proxy", player.getUsername());
    }

    /**
     * A backend tells of a login: AUTH_STATE, the player's UUID and address (writeUTF fields).
     */
    @Subscribe
    public void onAuthState(PluginMessageEvent event) {
        // Messages on other channels are left untouched for other handlers.
        if (!event.getIdentifier().equals(authStateChannel)) return;
        // Kept at the proxy whoever sent it: a player's own AUTH_STATE does not reach his backend.
        event.setResult(PluginMessageEvent.ForwardResult.handled());
        // After being marked handled, a message from a player connection is dropped here, so only
        // a backend server can set the flag.
        if (!(event.getSource() instanceof ServerConnection)) return;
        try {
            // Only the first two writeUTF fields are read; the address after the UUID is not used.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(event.getData()));
            if ("AUTH_STATE".equals(in.readUTF())) {
                // UUID.fromString throws IllegalArgumentException on a bad string, and a short
                // payload throws EOFException; both end in the warning below.
                setPlayerAuthenticated(UUID.fromString(in.readUTF()));
            }
        } catch (Exception e) {
            logger.warn("Ignored a malformed AUTH_STATE message: {}", e.toString());
        }
    }

    /**
     * Mark a player as authenticated (called externally)
     */
    public void setPlayerAuthenticated(UUID uuid) {
        // Puts true even for a UUID with no entry, for example a player not on this proxy; such an
        // entry stays until a disconnect for that UUID removes it.
        authenticatedPlayers.put(uuid, true);
        logger.info("Player {} marked as authenticated", uuid);
    }

    /**
     * Check if a player is authenticated
     */
    public boolean isPlayerAuthenticated(UUID uuid) {
        // Returns false for unknown UUIDs, matching the default used in onServerConnected.
        return authenticatedPlayers.getOrDefault(uuid, false);
    }

    /**
     * Send authentication status to the backend server
     */
    private void sendAuthStatusToBackend(Player player, RegisteredServer server, boolean isAuthenticated) {
        // Runs on a scheduler thread 200 ms after the connect event, when the player's current
        // server should be the new one.
        try {
            // Get the connection between the player and the server
            Optional<ServerConnection> connection = player.getCurrentServer();
            // With no current connection to this server (not yet, or he has moved on), the status
            // is dropped with no log line or retry. The payload is "AUTH_STATUS:<uuid>:<true|false>".
            if (connection.isPresent() && connection.get().getServerInfo().equals(server.getServerInfo())) {
                // Matching on server info keeps the message from going to a different backend the
                // player may have switched to during the delay.
                ServerConnection conn = connection.get();

                // Create a message to send to the backend server
                String message = "AUTH_STATUS:" + player.getUniqueId().toString() + ":" + isAuthenticated;

                // Send it using the plugin message channel
                conn.sendPluginMessage(premiumChannel, message.getBytes());
            }
        } catch (Exception e) {
            logger.error("Failed to send auth status to backend", e);
        }
    }

    /**
     * Send proxy verification to backend server to prove player joined through proxy
     */
    private void sendProxyVerificationToBackend(Player player, RegisteredServer server) {
        // This and the auth status task are scheduled separately with the same 200 ms delay, so
        // their order of arrival at the backend is not fixed by this code.
        logger.info("[Verify] Preparing to send verification for {} to server {} (scheduling 200ms delay)",
                player.getUsername(), server.getServerInfo().getName());

        // Send after a delay to ensure the player connection to backend is fully established
        this.server.getScheduler().buildTask(this, () -> {
            try {
                logger.info("[Verify] Attempting to get current server for {} (after 200ms delay)", player.getUsername());
                // Unlike sendAuthStatusToBackend, there is no check that the current server is
                // still the one passed in, so after a quick switch the message goes to whichever
                // backend the player is on.
                Optional<ServerConnection> connection = player.getCurrentServer();
                logger.info("[Verify] player.getCurrentServer() isPresent={} for {}",
                        connection.isPresent(), player.getUsername());

                if (connection.isPresent()) {
                    ServerConnection conn = connection.get();
                    logger.info("[Verify] Got ServerConnection for {}, connected server: {}",
                            player.getUsername(), conn.getServerInfo().getName());

                    // Create a message to send to the backend server
                    logger.info("[Verify] Using channel ID: {}", verifyChannel.getId());
                    // Three UTF fields: "proxy-present", UUID, username
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // Each writeUTF writes a 2-byte length then the text: for a player named Steve
                    // that is 2+13 for "proxy-present", 2+36 for the UUID and 2+5 for the name, 60
                    // bytes in all.
                    DataOutputStream out = new DataOutputStream(baos);
                    out.writeUTF("proxy-present");
                    out.writeUTF(player.getUniqueId().toString());
                    out.writeUTF(player.getUsername());
                    // The bytes are taken only after all three fields are written;
                    // DataOutputStream writes straight through to the byte array, so no flush is
                    // needed.
                    byte[] data = baos.toByteArray();

                    logger.info("[Verify] Message prepared: {} bytes, sending now...", data.length);

                    // Send it using the proxy verification channel
                    conn.sendPluginMessage(verifyChannel, data);

                    logger.info("[Verify] SUCCESS: Sent proxy verification to backend for {} via channel {}",
                            player.getUsername(), verifyChannel.getId());
                } else {
                    // There is no retry, so this backend gets no proxy-present message for this
                    // connection.
                    logger.error("[Verify] FAILED: player.getCurrentServer() is EMPTY for {} - cannot send message!",
                            player.getUsername());
                }
            } catch (Exception e) {
                logger.error("[Verify] FAILED: Exception sending proxy verification for " + player.getUsername() + ": " + e.getMessage(), e);
            }
        }).delay(200L, TimeUnit.MILLISECONDS).schedule();
    }

    // Accessors for the injected proxy and logger.
    public ProxyServer getServer() {
        return server;
    }

    public Logger getLogger() {
        return logger;
    }
}
