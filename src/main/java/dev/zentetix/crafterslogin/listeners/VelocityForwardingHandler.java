/*
 * Validates Velocity modern-forwarding data that arrives as plugin messages, and kicks players
 * whose data fails the check. initialize reads the proxy mode and the shared secret from the
 * ProxyValidator. register must run after it, because register only hooks the channel and events
 * when initialize turned velocity mode on. Each message is split into a 32-byte HMAC and the
 * signed payload; the HMAC is checked against the secret, then the payload is parsed with the
 * VarInt, string and UUID readers and its UUID is compared with the player's. On success the
 * player's pending entry, if one exists, is marked validated and NetworkBridge is told the proxy
 * confirmed them, while the login, join and timeout checks read that shared map only when direct
 * connections are blocked.
 */
package dev.zentetix.crafterslogin.listeners;

import dev.zentetix.crafterslogin.CraftersLogin;
import dev.zentetix.crafterslogin.proxy.NetworkBridge;
import dev.zentetix.crafterslogin.proxy.ProxyValidator;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.messaging.PluginMessageListener;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Handles Velocity modern forwarding (IP forwarding).
 * 
 * Velocity's modern forwarding uses a custom payload format:
 * - Channel: "velocity:player-info"
 * - Message structure: [32-byte HMAC signature] [version] [IP] [UUID] [name] [properties]
 * 
 * This validates tokens using HMAC-SHA256 with a secret key shared with the Velocity proxy.
 */
public class VelocityForwardingHandler implements PluginMessageListener, Listener {

    /**
     * Incoming channel name; onPluginMessageReceived returns at once for messages on any other
     * channel.
     */
    private static final String VELOCITY_CHANNEL = "velocity:player-info";
    /**
     * The only forwarding version accepted; any other version read from the payload makes the
     * handler log and return without kicking.
     */
    private static final int VELOCITY_VERSION = 1;

    // Timeout for validation (if no velocity data received, kick)
    private static final int VALIDATION_TIMEOUT_TICKS = 40; // 2 seconds

    private final CraftersLogin plugin;
    /**
     * Keyed by player UUID: onPlayerLogin adds entries, onPluginMessageReceived marks them
     * validated, onPlayerJoin and checkValidationTimeout read them, and onPlayerQuit and
     * unregister remove them. A ConcurrentHashMap, so these calls need no outside locking.
     */
    private final Map<UUID, PendingVelocityConnection> pendingConnections;

    /**
     * UTF-8 bytes of the configured secret, used as the HMAC-SHA256 key; while this is empty,
     * validateSignature rejects every message.
     */
    private byte[] velocitySecret;
    /**
     * Gates the login, join and timeout checks together with velocityModeEnabled; initialize sets
     * it to false.
     */
    private boolean blockDirectConnections;
    private boolean velocityModeEnabled;

    /**
     * Starts with velocity mode off and an empty secret, so until initialize succeeds, register
     * only logs and every signature check fails.
     */
    public VelocityForwardingHandler(CraftersLogin plugin) {
        this.plugin = plugin;
        this.pendingConnections = new ConcurrentHashMap<>();
        this.velocityModeEnabled = false;
        this.blockDirectConnections = false;
        this.velocitySecret = new byte[0];
    }

    /**
     * Initialize the forwarding handler with configuration.
     * This reads velocity settings from ProxyValidator.
     */
    public void initialize() {
        // If the validator is missing or not yet initialized, the method returns early and the
        // constructor defaults stay in place.
        ProxyValidator validator = plugin.getProxyValidator();

        if (validator == null || !validator.isInitialized()) {
            plugin.getLogger().warning("[Velocity] ProxyValidator not initialized - cannot determine proxy mode");
            return;
        }

        // The mode comes from the proxy mode's acceptsVelocity answer, which register later uses
        // to decide whether to hook anything.
        this.velocityModeEnabled = validator.getProxyMode().acceptsVelocity();
        this.blockDirectConnections = false; // Always allow direct connections

        String secret = validator.getVelocitySecret();

        // Stored even when empty, so an unset secret leaves an empty key and every forwarded
        // message is rejected.
        this.velocitySecret = secret.getBytes(StandardCharsets.UTF_8);

        // The length advice is only logged; a secret shorter than 16 characters is still used as
        // the key.
        if (velocityModeEnabled) {
            if (secret.isEmpty()) {
                plugin.getLogger().info("[Velocity] No velocity secret configured in paper-global.yml (proxy secret not set)");
            } else if (secret.length() < 16) {
                plugin.getLogger().info("[Velocity] velocity secret is shorter than 16 characters; consider a longer secret for better security");
            }
        }
    }

    /**
     * Register the plugin messaging channel and event listeners
     */
    public void register() {
        // Relies on initialize having run first; otherwise velocityModeEnabled is still false and
        // nothing is registered.
        if (!velocityModeEnabled) {
            plugin.getLogger().info("[Velocity] Modern forwarding is disabled (proxy-mode is not VELOCITY)");
            return;
        }

        // Register the incoming plugin message channel
        plugin.getServer().getMessenger().registerIncomingPluginChannel(
                plugin,
                VELOCITY_CHANNEL,
                this);

        // Register this listener for events
        plugin.getServer().getPluginManager().registerEvents(this, plugin);

        plugin.getLogger().info("[Velocity] Modern forwarding handler registered on channel: " + VELOCITY_CHANNEL);
    }

    /**
     * Unregister the plugin messaging channel
     */
    public void unregister() {
        // The channel is registered only when velocity mode is on, so it is unregistered only
        // then; the pending map is cleared either way.
        if (velocityModeEnabled) {
            plugin.getServer().getMessenger().unregisterIncomingPluginChannel(
                    plugin,
                    VELOCITY_CHANNEL,
                    this);
        }
        pendingConnections.clear();
    }

    /**
     * Handle incoming velocity:player-info message from Velocity proxy.
     * 
     * Message format:
     * - [32 bytes] HMAC-SHA256 signature
     * - [VarInt] Version (must be 1)
     * - [string] Real client IP address
     * - [UUID] Player UUID
     * - [string] Player name
     * - [properties array] Game profile properties (skins, etc.)
     */
    @Override
    public void onPluginMessageReceived(String channel, Player player, byte[] message) {
        if (!channel.equals(VELOCITY_CHANNEL)) {
            return;
        }

        // Debug logging
        plugin.getLogger().info("[Velocity] Received " + channel + " message for " + player.getName() +
                " (length: " + message.length + " bytes, velocityModeEnabled: " + velocityModeEnabled + ")");

        if (!velocityModeEnabled) {
            plugin.getLogger().warning("[Velocity] Received message but Velocity mode is disabled!");
            return;
        }

        // The server-side UUID of this connection, later compared with the UUID inside the signed
        // payload.
        UUID playerUuid = player.getUniqueId();

        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(message));

            // Read the 32-byte HMAC signature (at the BEGINNING of the message)
            byte[] receivedMac = new byte[32];
            // A message shorter than 32 bytes makes readFully throw EOFException, which the catch
            // below turns into a kick.
            in.readFully(receivedMac);

            // Read the rest of the data (what was signed)
            byte[] remainingData = new byte[in.available()];
            // For a ByteArrayInputStream, available() is the count of unread bytes, so this takes
            // everything after the signature; a 100-byte message leaves 68 signed bytes.
            in.readFully(remainingData);

            // Validate signature BEFORE processing anything
            if (!validateSignature(receivedMac, remainingData)) {
                plugin.getLogger().warning("[Velocity] Invalid HMAC signature from player: " + player.getName() +
                        " (possible forgery attempt)");
                // A signature failure kicks before any payload field is parsed, so unsigned data
                // is never interpreted.
                handleInvalidToken(player);
                return;
            }

            // Now parse the verified data
            DataInputStream dataStream = new DataInputStream(new ByteArrayInputStream(remainingData));

            // Read version
            int version = readVarInt(dataStream);
            // A wrong version only logs and returns, unlike the signature and UUID failures, which
            // kick.
            if (version != VELOCITY_VERSION) {
                plugin.getLogger().warning("[Velocity] Unsupported forwarding version: " + version);
                return;
            }

            // Read real client IP address
            String forwardedAddress = readString(dataStream);
            // Turns the forwarded address text into an InetAddress; if that fails,
            // UnknownHostException reaches the catch and the player is kicked.
            InetAddress realAddress = InetAddress.getByName(forwardedAddress);

            // Read player UUID
            UUID forwardedUuid = readUUID(dataStream);

            // Skip player name
            readString(dataStream);

            // Skip properties (name, value, signature each)
            int propertiesCount = readVarInt(dataStream);
            // Each property is read as three length-prefixed strings and discarded; the reads
            // still have to run so the stream is consumed in order. A count of zero or less skips
            // the loop.
            for (int i = 0; i < propertiesCount; i++) {
                readString(dataStream);
                readString(dataStream);
                readString(dataStream);
            }

            // Verify UUID matches the connecting player
            if (!forwardedUuid.equals(playerUuid)) {
                plugin.getLogger().warning("[Velocity] UUID mismatch for player " + player.getName() +
                        ": expected " + playerUuid + ", got " + forwardedUuid);
                // A correctly signed payload for a different UUID still kicks, so data forwarded
                // for one player cannot validate another.
                handleInvalidToken(player);
                return;
            }

            // Mark the connection as validated
            PendingVelocityConnection connection = pendingConnections.get(playerUuid);
            // An entry exists only if onPlayerLogin created one; without it, the message still
            // counts as a confirmation for NetworkBridge below.
            if (connection != null) {
                connection.markValidated(realAddress, forwardedUuid);
                plugin.getLogger().info("[Velocity] Validated connection for " + player.getName() +
                        " from " + realAddress.getHostAddress());
            }

            // Notify NetworkBridge that proxy confirmed this player (if network bridge
            // exists)
            NetworkBridge networkBridge = plugin.getNetworkBridge();
            // The confirmation is sent only after the signature, version and UUID checks have all
            // passed.
            if (networkBridge != null) {
                networkBridge.markProxyConfirmed(playerUuid);
                plugin.getLogger().fine("[Velocity] Proxy confirmation sent to NetworkBridge for " + player.getName());
            }

        } catch (Exception e) {
            // Any read or parse error, such as a truncated string or an oversized VarInt, ends
            // here and kicks the player.
            plugin.getLogger().warning("[Velocity] Error processing forwarding message for " +
                    player.getName() + ": " + e.getMessage());
            handleInvalidToken(player);
        }
    }

    /**
     * Block direct connections by checking if the player has pending velocity data.
     * This runs BEFORE the player logs in.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlayerLogin(PlayerLoginEvent event) {

        // LOWEST priority, so this runs before other login handlers; nothing happens unless both
        // flags are true.
        if (velocityModeEnabled && blockDirectConnections) {
            Player player = event.getPlayer();
            UUID uuid = player.getUniqueId();

            // Check NetworkBridge first for network-wide proxy confirmation
            NetworkBridge networkBridge = plugin.getNetworkBridge();
            // A player NetworkBridge has already recorded as proxy-confirmed gets no pending entry
            // and no timeout.
            if (networkBridge != null && networkBridge.hasProxyConfirmation(uuid)) {
                plugin.getLogger().fine("[Velocity] Player " + player.getName() +
                        " already validated, allowing login");
                return;
            }

            // Add to pending validation
            PendingVelocityConnection pending = new PendingVelocityConnection(player);
            // Replaces any older entry for the same UUID with a fresh, unvalidated one.
            pendingConnections.put(uuid, pending);

            // 40 ticks is two seconds at the standard 20 ticks per second; runTaskLater runs
            // checkValidationTimeout on the main thread.
            new BukkitRunnable() {
                @Override
                public void run() {
                    checkValidationTimeout(player);
                }
            }.runTaskLater(plugin, VALIDATION_TIMEOUT_TICKS);
        }
    }

    /**
     * Additional check on join - ensure player has valid velocity data
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlayerJoin(PlayerJoinEvent event) {
        // Same gate as onPlayerLogin, so the join check acts only when the login check has been
        // creating entries.
        if (!velocityModeEnabled || !blockDirectConnections) {
            return;
        }

        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();

        PendingVelocityConnection pending = pendingConnections.get(uuid);
        // A missing entry and an unvalidated entry both count as a direct connection; the second
        // argument to getMessage is the fallback text for the key.
        if (pending == null || !pending.isValidated()) {
            // Player joined without proper velocity validation - kick them
            String kickMessage = plugin.getMessageManager().getMessage("velocity.proxy-required",
                    "&cYou must connect through the proxy server.\n&7Direct connections are not allowed.");
            player.kickPlayer(kickMessage);
            plugin.getLogger().warning("[Velocity] Kicked " + player.getName() +
                    " for direct connection attempt (no valid proxy data)");
        }
    }

    /**
     * Clean up pending connections when players quit
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerQuit(PlayerQuitEvent event) {
        // MONITOR runs last, so other quit handlers still see the entry before it is dropped; this
        // also keeps the map from holding players who have left.
        pendingConnections.remove(event.getPlayer().getUniqueId());
    }

    /**
     * Check if a pending connection timed out without valid velocity data
     */
    private void checkValidationTimeout(Player player) {
        // Players who left before the timeout are skipped; onPlayerQuit has already removed their
        // entry.
        if (!player.isOnline()) {
            return;
        }

        UUID uuid = player.getUniqueId();
        PendingVelocityConnection pending = pendingConnections.get(uuid);

        // Uses the same rule as the join check: no entry, or an entry never marked validated,
        // means the player is kicked.
        if (pending == null || !pending.isValidated()) {
            String kickMessage = plugin.getMessageManager().getMessage("velocity.proxy-required",
                    "&cYou must connect through the proxy server.\n&7Direct connections are not allowed.");

            // Kick on main thread
            plugin.getServer().getScheduler().runTask(plugin, () -> {
                if (player.isOnline()) {
                    player.kickPlayer(kickMessage);
                    plugin.getLogger().warning("[Velocity] Kicked " + player.getName() +
                            " - validation timeout (no velocity data received)");
                }
            });
        }
    }

    /**
     * Handle an invalid forwarding token
     */
    private void handleInvalidToken(Player player) {
        // Uses the message key with no fallback text, unlike the proxy-required kicks.
        String kickMessage = plugin.getMessageManager().getMessage("velocity.invalid-token");
        player.kickPlayer(kickMessage);
        plugin.getLogger().warning("[Velocity] Kicked " + player.getName() +
                " for invalid forwarding token");
    }

    /**
     * Validate the HMAC-SHA256 signature
     */
    private boolean validateSignature(byte[] receivedMac, byte[] data) {
        // With no secret, every signature is rejected, so in velocity mode every forwarded player
        // is kicked until a secret is configured.
        if (velocitySecret.length == 0) {
            return false;
        }

        try {
            // A new Mac is created for each call, so no instance is shared between messages.
            Mac mac = Mac.getInstance("HmacSHA256");
            SecretKeySpec secretKey = new SecretKeySpec(velocitySecret, "HmacSHA256");
            mac.init(secretKey);

            // HmacSHA256 output is 32 bytes, the same length as the signature read from the front
            // of the message; isEqual returns false for arrays of different length.
            byte[] computedMac = mac.doFinal(data);

            // Use constant-time comparison to prevent timing attacks
            return MessageDigest.isEqual(receivedMac, computedMac);
        } catch (NoSuchAlgorithmException | InvalidKeyException e) {
            // A missing algorithm or a rejected key counts as a failed signature, so the caller
            // kicks the player.
            plugin.getLogger().severe("[Velocity] Error validating signature: " + e.getMessage());
            return false;
        }
    }

    /**
     * Read a VarInt from the input stream (Minecraft protocol format)
     */
    private int readVarInt(DataInputStream in) throws Exception {
        // Each byte supplies its low 7 bits, least significant group first, and its high bit says
        // another byte follows; the bytes 0xAC 0x02 give 0x2C | (0x02 << 7) = 44 + 256 = 300.
        int result = 0;
        int shift = 0;
        do {
            byte read = in.readByte();
            result |= (read & 0x7F) << shift;
            if ((read & 0x80) == 0) {
                return result;
            }
            // The shift takes the values 0, 7, 14, 21 and 28, so at most five bytes are read; a
            // fifth byte with its high bit set raises the shift to 35 and ends in the exception.
            shift += 7;
        } while (shift < 32);
        throw new RuntimeException("VarInt too big");
    }

    /**
     * Read a string from the input stream (length-prefixed UTF-8)
     */
    private String readString(DataInputStream in) throws Exception {
        // The length counts bytes, not characters. A negative length makes the array allocation
        // throw, and too few remaining bytes make readFully throw EOFException.
        int length = readVarInt(in);
        byte[] bytes = new byte[length];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * Read a UUID from the input stream
     */
    private UUID readUUID(DataInputStream in) throws Exception {
        // Two big-endian longs, most significant half first, as DataInputStream reads them.
        long mostSig = in.readLong();
        long leastSig = in.readLong();
        return new UUID(mostSig, leastSig);
    }

    /**
     * Inner class to track pending velocity connections
     */
    private static class PendingVelocityConnection {
        /**
         * volatile, so a true written by markValidated is visible to whichever thread next calls
         * isValidated.
         */
        private volatile boolean validated = false;

        PendingVelocityConnection(Player player) {
        }

        void markValidated(InetAddress realAddress, UUID forwardedUuid) {
            this.validated = true;
        }

        boolean isValidated() {
            return validated;
        }
    }

    /**
     * Check if Paper has velocity support enabled and log instructions if not.
     */
    public static void checkPaperVelocitySupport(CraftersLogin plugin) {
        // Detects the server type by searching the version string for Paper or Purpur; any other
        // server gets the warnings below and the method stops.
        try {
            // Check if we're running on Paper
            if (!plugin.getServer().getVersion().contains("Paper") &&
                    !plugin.getServer().getVersion().contains("Purpur")) {
                plugin.getLogger()
                        .warning("[Velocity] WARNING: This plugin requires Paper/Purpur for Velocity modern forwarding.");
                plugin.getLogger().warning("[Velocity] Spigot/CraftBukkit do not support Velocity's modern forwarding.");
                return;
            }

            // Try to find paper-global.yml
            File paperGlobal = new File("config/paper-global.yml");
            // Checks config/paper-global.yml first, then paper-global.yml, both relative to the
            // working directory.
            if (!paperGlobal.exists()) {
                paperGlobal = new File("paper-global.yml");
            }

            // A missing file is logged only at fine level, and no verdict is given.
            if (!paperGlobal.exists()) {
                plugin.getLogger().fine("[Velocity] Cannot find paper-global.yml to verify velocity support");
                return;
            }

            // Check for velocity enabled: proxies.velocity.enabled, not any other section's flag
            boolean velocityEnabled = YamlConfiguration.loadConfiguration(paperGlobal)
                    .getBoolean("proxies.velocity.enabled");

            // getBoolean returns false when the key is absent, so a file without the
            // proxies.velocity section also takes this branch.
            if (!velocityEnabled) {
                // Logs a block of severe lines that lists the proxies.velocity keys to set and
                // says the secret must equal the proxy's forwarding-secret.
                plugin.getLogger().severe(
                        "\u2554\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2557");
                plugin.getLogger().severe(
                        "\u2551               VELOCITY SUPPORT NOT ENABLED!                    \u2551");
                plugin.getLogger().severe(
                        "\u2551                                                                \u2551");
                plugin.getLogger().severe(
                        "\u2551  Paper's velocity support is disabled or not configured.       \u2551");
                plugin.getLogger().info("[Velocity] Velocity support information");
                plugin.getLogger().severe(
                        "\u2551                                                                \u2551");
                plugin.getLogger().severe(
                        "\u2551  proxies:                                                      \u2551");
                plugin.getLogger().severe(
                        "\u2551    velocity:                                                   \u2551");
                plugin.getLogger().severe(
                        "\u2551      enabled: true                                             \u2551");
                plugin.getLogger().severe(
                        "\u2551      online-mode: true                                         \u2551");
                plugin.getLogger().severe(
                        "\u2551      secret: 'YOUR_SECRET_HERE'                                \u2551");
                plugin.getLogger().severe(
                        "\u2551                                                                \u2551");
                plugin.getLogger().severe(
                        "\u2551  The secret must match velocity.toml forwarding-secret         \u2551");
                plugin.getLogger().severe(
                        "\u255a\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u255d");
            } else {
                // Reports only the enabled flag; the secret is not read or compared here.
                plugin.getLogger().info("[Velocity] Paper velocity support appears to be enabled.");
            }
        } catch (Exception e) {
            // Any exception in these checks is logged as a warning and not rethrown to the caller.
            plugin.getLogger().warning("[Velocity] Could not verify Paper velocity support: " + e.getMessage());
        }
    }
}
