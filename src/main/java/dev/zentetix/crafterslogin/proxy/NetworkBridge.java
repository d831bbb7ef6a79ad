package dev.zentetix.crafterslogin.proxy;

import com.google.common.io.ByteArrayDataInput;
import com.google.common.io.ByteArrayDataOutput;
import com.google.common.io.ByteStreams;

import dev.zentetix.crafterslogin.CraftersLogin;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.messaging.PluginMessageListener;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Network Bridge for BungeeCord and Velocity communication.
 *
 * Handles plugin messaging between Paper and proxy to ensure
 * players are properly authenticated through the proxy.
 *
 * Supported channels:
 * - BungeeCord (BungeeCord)
 * - velocity:player_info (Velocity)
 * - crafterslogin:premium, crafterslogin:verify (proxy plugin)
 */
public class NetworkBridge implements PluginMessageListener {

    // Plugin messaging channel identifiers
    public static final String BUNGEE_CHANNEL = "BungeeCord";
    public static final String VELOCITY_CHANNEL = "velocity:player_info";
    public static final String AUTH_CHANNEL = "crafterslogin:auth";
    public static final String PREMIUM_CHANNEL = "crafterslogin:premium";
    public static final String VERIFY_CHANNEL = "crafterslogin:verify";

    private final CraftersLogin plugin;
    private final ProxyValidator proxyValidator;

    // Pending proxy confirmations (strict mode)
    private final Map<UUID, Long> pendingProxyConfirmations;
    private final Map<UUID, Boolean> confirmedProxyConnections;

    // Proxy plugin verification tracking
    private final Map<UUID, Long> pendingProxyVerifications;
    private final Map<UUID, Boolean> verifiedProxyPlugin;

    // Configuration
    private long heartbeatTimeout;
    private long verificationTimeout;
    private boolean strictMode;

    private boolean initialized = false;
    private int heartbeatTaskId = -1;

    public NetworkBridge(CraftersLogin plugin, ProxyValidator proxyValidator) {
        this.plugin = plugin;
        this.proxyValidator = proxyValidator;
        this.pendingProxyConfirmations = new ConcurrentHashMap<>();
        this.confirmedProxyConnections = new ConcurrentHashMap<>();
        this.pendingProxyVerifications = new ConcurrentHashMap<>();
        this.verifiedProxyPlugin = new ConcurrentHashMap<>();
    }

    /**
     * Initializes the network bridge and registers plugin channels
     */
    public void initialize() {
        if (initialized) return;

        // Load configuration
        heartbeatTimeout = plugin.getConfig().getLong("proxy.heartbeat-timeout", 5000);
        verificationTimeout = plugin.getConfig().getLong("proxy.verification-timeout", 3000);
        strictMode = plugin.getConfig().getBoolean("proxy.strict-mode", false);

        // Register incoming plugin channels
        plugin.getServer().getMessenger().registerIncomingPluginChannel(
                plugin, BUNGEE_CHANNEL, this
        );
        plugin.getServer().getMessenger().registerIncomingPluginChannel(
                plugin, VELOCITY_CHANNEL, this
        );
        plugin.getServer().getMessenger().registerIncomingPluginChannel(
                plugin, PREMIUM_CHANNEL, this
        );
        plugin.getServer().getMessenger().registerIncomingPluginChannel(
                plugin, VERIFY_CHANNEL, this
        );

        // Register outgoing plugin channels
        plugin.getServer().getMessenger().registerOutgoingPluginChannel(plugin, BUNGEE_CHANNEL);
        plugin.getServer().getMessenger().registerOutgoingPluginChannel(plugin, VELOCITY_CHANNEL);
        plugin.getServer().getMessenger().registerOutgoingPluginChannel(plugin, PREMIUM_CHANNEL);
        plugin.getServer().getMessenger().registerOutgoingPluginChannel(plugin, VERIFY_CHANNEL);

        // Start heartbeat task
        startHeartbeatTask();

        this.initialized = true;
        plugin.getLogger().info("[NetworkBridge] Plugin messaging channels registered:");
        plugin.getLogger().info("[NetworkBridge] Incoming channels: " + BUNGEE_CHANNEL + ", " + VELOCITY_CHANNEL + ", " + PREMIUM_CHANNEL + ", " + VERIFY_CHANNEL);
        plugin.getLogger().info("[NetworkBridge] Outgoing channels: " + BUNGEE_CHANNEL + ", " + VELOCITY_CHANNEL + ", " + PREMIUM_CHANNEL + ", " + VERIFY_CHANNEL);
        plugin.getLogger().info("[NetworkBridge] CRITICAL VERIFY_CHANNEL value: '" + VERIFY_CHANNEL + "'");
    }

    /**
     * Shuts down the network bridge
     */
    public void shutdown() {
        if (!initialized) return;

        // Cancel heartbeat task
        if (heartbeatTaskId != -1) {
            Bukkit.getScheduler().cancelTask(heartbeatTaskId);
        }

        // Unregister channels
        plugin.getServer().getMessenger().unregisterIncomingPluginChannel(plugin, BUNGEE_CHANNEL, this);
        plugin.getServer().getMessenger().unregisterIncomingPluginChannel(plugin, VELOCITY_CHANNEL, this);
        plugin.getServer().getMessenger().unregisterIncomingPluginChannel(plugin, PREMIUM_CHANNEL, this);
        plugin.getServer().getMessenger().unregisterIncomingPluginChannel(plugin, VERIFY_CHANNEL, this);
        plugin.getServer().getMessenger().unregisterOutgoingPluginChannel(plugin, BUNGEE_CHANNEL);
        plugin.getServer().getMessenger().unregisterOutgoingPluginChannel(plugin, VELOCITY_CHANNEL);
        plugin.getServer().getMessenger().unregisterOutgoingPluginChannel(plugin, PREMIUM_CHANNEL);
        plugin.getServer().getMessenger().unregisterOutgoingPluginChannel(plugin, VERIFY_CHANNEL);

        // Clear pending confirmations
        pendingProxyConfirmations.clear();
        confirmedProxyConnections.clear();
        pendingProxyVerifications.clear();
        verifiedProxyPlugin.clear();

        initialized = false;
        plugin.getLogger().info("[NetworkBridge] Plugin messaging channels unregistered");
    }

    /**
     * Handles incoming plugin messages from proxy
     */
    @Override
    public void onPluginMessageReceived(String channel, Player player, byte[] message) {
        plugin.getLogger().info("¡LLEGÓ UN MENSAJE! Channel: " + channel + " | Player: " + player.getName() + " | Size: " + message.length + " bytes");

        try {
            if (channel.equals(BUNGEE_CHANNEL)) {
                handleBungeeMessage(player, message);
            } else if (channel.equals(VELOCITY_CHANNEL)) {
                handleVelocityMessage(player, message);
            } else if (channel.equals(PREMIUM_CHANNEL)) {
                handlePremiumMessage(player, message);
            } else if (channel.equals(VERIFY_CHANNEL)) {
                plugin.getLogger().info("[NetworkBridge] Processing VERIFY_CHANNEL message from " + player.getName());
                handleVerifyMessage(player, message);
            } else {
                plugin.getLogger().info("[NetworkBridge] Message from unknown channel: " + channel);
            }
        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING, "[NetworkBridge] Error processing message from " + channel, e);
        }
    }

    /**
     * Handles BungeeCord plugin messages
     */
    private void handleBungeeMessage(Player player, byte[] message) {
        if (message == null) return;

        ByteArrayDataInput in = ByteStreams.newDataInput(message);
        String subchannel = in.readUTF();

        // Mark that this player went through BungeeCord
        markProxyDetected(player.getUniqueId(), "BungeeCord");

        if ("ForwardToPlayer".equals(subchannel) || "Forward".equals(subchannel)) {
            // BungeeCord is forwarding data to this player
            plugin.getLogger().fine("[NetworkBridge] Received BungeeCord forward from " + player.getName());
        }
    }

    /**
     * Handles Velocity plugin messages
     */
    private void handleVelocityMessage(Player player, byte[] message) {
        // Mark that this player went through Velocity
        markProxyDetected(player.getUniqueId(), "Velocity");
        plugin.getLogger().fine("[NetworkBridge] Received Velocity player info from " + player.getName());
    }

    /**
     * Handles premium authentication messages from proxy
     */
    private void handlePremiumMessage(Player player, byte[] message) {
        if (message == null) return;

        ByteArrayDataInput in = ByteStreams.newDataInput(message);
        try {
            String subchannel = in.readUTF();

            // Proxy is confirming premium status
            if ("premium-auth".equals(subchannel)) {
                String uuidString = in.readUTF();
                UUID uuid = UUID.fromString(uuidString);
                // Only the Velocity proxy plug-in sends this, for the player on whose connection it
                // comes.
                if (!proxyValidator.getProxyMode().acceptsVelocity() || !uuid.equals(player.getUniqueId())) {
                    plugin.getLogger().warning("[NetworkBridge] Ignored premium-auth for " + uuid + " on the connection of " + player.getName());
                    return;
                }

                // Mark player as premium
                plugin.markPremiumAuthenticated(uuid);
                markProxyDetected(player.getUniqueId(), "CraftersLogin");
                plugin.getLogger().info("[NetworkBridge] Premium auth received for " + uuid);
            } else if ("proxy-detected".equals(subchannel)) {
                markProxyDetected(player.getUniqueId(), "CraftersLogin");
            }
        } catch (Exception e) {
            plugin.getLogger().warning("[NetworkBridge] Error parsing premium message: " + e.getMessage());
        }
    }

    /**
     * Handles verification messages from proxy
     */
    private void handleVerifyMessage(Player player, byte[] message) {
        if (message == null) return;

        ByteArrayDataInput in = ByteStreams.newDataInput(message);
        try {
            String subchannel = in.readUTF();

            // Proxy plugin is responding to verification ping
            if ("proxy-present".equals(subchannel)) {
                String uuidString = in.readUTF();
                String playerName = in.readUTF();
                UUID uuid = UUID.fromString(uuidString);
                if (!proxyValidator.getProxyMode().acceptsVelocity() || !uuid.equals(player.getUniqueId())) {
                    plugin.getLogger().warning("[NetworkBridge] Ignored proxy-present for " + uuid + " on the connection of " + player.getName());
                    return;
                }

                // Mark proxy plugin as verified for this player
                pendingProxyVerifications.remove(uuid);
                verifiedProxyPlugin.put(uuid, true);
                plugin.getLogger().info("[NetworkBridge] Proxy plugin VERIFIED for " + playerName +
                    " (UUID: " + uuid + ") - CraftersLogin is installed on proxy");
            } else if ("pong".equals(subchannel)) {
                // Legacy support
                UUID uuid = player.getUniqueId();
                pendingProxyVerifications.remove(uuid);
                verifiedProxyPlugin.put(uuid, true);
                plugin.getLogger().info("[NetworkBridge] Proxy plugin verified (legacy pong) for " + player.getName());
            }
        } catch (Exception e) {
            plugin.getLogger().warning("[NetworkBridge] Error parsing verify message: " + e.getMessage());
        }
    }

    /**
     * Sends a verification ping to the proxy to check if plugin is installed
     */
    public void sendProxyVerificationPing(Player player) {
        if (!initialized) return;

        UUID uuid = player.getUniqueId();
        pendingProxyVerifications.put(uuid, System.currentTimeMillis());

        ByteArrayDataOutput out = ByteStreams.newDataOutput();
        out.writeUTF("ping");
        out.writeUTF(uuid.toString());
        out.writeUTF(player.getName());

        player.sendPluginMessage(plugin, VERIFY_CHANNEL, out.toByteArray());
        plugin.getLogger().info("[NetworkBridge] Sent proxy verification ping for " + player.getName());
    }

    /**
     * Checks if the proxy plugin has been verified for a player
     */
    public boolean isProxyPluginVerified(UUID uuid) {
        return verifiedProxyPlugin.getOrDefault(uuid, false);
    }

    /**
     * Checks if a player has a pending verification
     */
    public boolean hasPendingVerification(UUID uuid) {
        return pendingProxyVerifications.containsKey(uuid);
    }

    /**
     * Gets the verification timeout in milliseconds
     */
    public long getVerificationTimeout() {
        return verificationTimeout;
    }

    /**
     * Registers a pending verification for a player
     */
    public void registerPendingVerification(UUID uuid) {
        pendingProxyVerifications.put(uuid, System.currentTimeMillis());
        plugin.getLogger().fine("[NetworkBridge] Registered pending verification for " + uuid);
    }

    /**
     * Marks that a proxy was detected for a player
     */
    private void markProxyDetected(UUID uuid, String source) {
        // Remove from pending and mark as confirmed
        pendingProxyConfirmations.remove(uuid);
        confirmedProxyConnections.put(uuid, true);

        plugin.getLogger().fine("[NetworkBridge] Proxy connection confirmed for " + uuid + " via " + source);
    }

    /**
     * Registers a player for proxy confirmation check
     * Call this when a player joins the server
     */
    public void registerPlayerJoin(UUID uuid) {
        if (proxyValidator.getProxyMode().requiresProxy() && strictMode) {
            pendingProxyConfirmations.put(uuid, System.currentTimeMillis());
        }
    }

    /**
     * Unregisters a player (on quit)
     */
    public void unregisterPlayer(UUID uuid) {
        pendingProxyConfirmations.remove(uuid);
        confirmedProxyConnections.remove(uuid);
        pendingProxyVerifications.remove(uuid);
        verifiedProxyPlugin.remove(uuid);
    }

    /**
     * Checks if a player has proxy confirmation
     */
    public boolean hasProxyConfirmation(UUID uuid) {
        return confirmedProxyConnections.getOrDefault(uuid, false);
    }

    /**
     * Marks a player as confirmed (called externally)
     */
    public void markProxyConfirmed(UUID uuid) {
        pendingProxyConfirmations.remove(uuid);
        confirmedProxyConnections.put(uuid, true);
        plugin.getLogger().fine("[NetworkBridge] External proxy confirmation for " + uuid);
    }

    /**
     * Starts the heartbeat task to check for unconfirmed players
     */
    private void startHeartbeatTask() {
        heartbeatTaskId = new BukkitRunnable() {
            @Override
            public void run() {
                checkPendingConfirmations();
            }
        }.runTaskTimer(plugin, 20L, 20L).getTaskId(); // Run every second
    }

    /**
     * Checks pending confirmations and kicks players who haven't been confirmed
     */
    private void checkPendingConfirmations() {
        long now = System.currentTimeMillis();

        pendingProxyConfirmations.entrySet().removeIf(entry -> {
            UUID uuid = entry.getKey();
            long joinTime = entry.getValue();

            if (now - joinTime > heartbeatTimeout) {
                Player player = Bukkit.getPlayer(uuid);
                if (player != null && player.isOnline()) {
                    if (strictMode) {
                        player.kickPlayer(plugin.getMessageManager().getMessageNoPrefix("proxy.proxy-required"));
                        plugin.getLogger().warning("[NetworkBridge] Kicked " + player.getName() +
                                " - no proxy heartbeat received within " + heartbeatTimeout + "ms");
                    }
                }
                return true; // Remove from pending
            }
            return false;
        });

        // Also clean up old verification attempts
        pendingProxyVerifications.entrySet().removeIf(entry -> {
            long pingTime = entry.getValue();
            return now - pingTime > verificationTimeout * 2;
        });
    }

    /**
     * Sends a message to a player through BungeeCord
     */
    public void sendBungeeMessage(Player player, String subchannel, String data) {
        ByteArrayDataOutput out = ByteStreams.newDataOutput();
        out.writeUTF(subchannel);
        out.writeUTF(data);

        player.sendPluginMessage(plugin, BUNGEE_CHANNEL, out.toByteArray());
    }

    /**
     * Sends a message through Velocity
     */
    public void sendVelocityMessage(Player player, String subchannel, String data) {
        ByteArrayDataOutput out = ByteStreams.newDataOutput();
        out.writeUTF(subchannel);
        out.writeUTF(data);

        player.sendPluginMessage(plugin, VELOCITY_CHANNEL, out.toByteArray());
    }

    /**
     * Checks if the network bridge is initialized
     */
    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Gets the heartbeat timeout in milliseconds
     */
    public long getHeartbeatTimeout() {
        return heartbeatTimeout;
    }

    /**
     * Checks if strict proxy enforcement is active
     */
    public boolean isStrictMode() {
        return strictMode;
    }
}
