/*
 * Exchanges login-session packets with a BungeeCord or Velocity proxy over plugin messaging
 * channels and applies the replies to NetworkSessionManager. Outgoing AUTH_STATE, SESSION_CLEAR
 * and SESSION_VERIFY packets are built by buildPacket as a UTF action string followed by UTF
 * fields. Each packet is sent on two modern and two legacy channels. Incoming messages reach
 * onPluginMessageReceived, which reads the action and routes SESSION_VALID to restoring a login
 * and SESSION_CLEAR to dropping a session. registerChannels has to run before any exchange, since
 * Bukkit only delivers plugin messages on registered channels.
 */
package dev.zentetix.crafterslogin.network;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import dev.zentetix.crafterslogin.CraftersLogin;
import dev.zentetix.crafterslogin.api.events.PlayerLoginSuccessEvent;
import dev.zentetix.crafterslogin.models.PlayerAccount;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Optional;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.messaging.PluginMessageListener;

@Singleton
public class ProxyMessagingManager implements PluginMessageListener {

    private final CraftersLogin plugin;
    private final NetworkSessionManager networkSessionManager;

    /**
     * registerChannels registers these in both directions. An incoming message is handled the same
     * way whichever of them it arrives on.
     */
    public static final String CHANNEL_AUTH_STATE = "crafterslogin:auth_state";
    public static final String CHANNEL_MAIN       = "crafterslogin:main";
    public static final String CHANNEL_VELOCITY   = "velocity:main";
    public static final String CHANNEL_BUNGEE     = "BungeeCord";
    public static final String CHANNEL_BUNGEE_MAIN = "bungeecord:main";

    /**
     * These tags are written as the first UTF string of every packet. AUTH, CLEAR and VERIFY are
     * sent, while VALID and CLEAR are accepted on receipt.
     */
    private static final String ACTION_AUTH        = "AUTH_STATE";
    private static final String ACTION_CLEAR       = "SESSION_CLEAR";
    private static final String ACTION_VERIFY      = "SESSION_VERIFY";
    private static final String ACTION_VALID       = "SESSION_VALID";

    @Inject
    public ProxyMessagingManager(CraftersLogin plugin, NetworkSessionManager networkSessionManager) {
        this.plugin = plugin;
        this.networkSessionManager = networkSessionManager;
    }


    public void registerChannels() {
        // These are the outgoing registrations. The incoming ones below pass this instance as the
        // listener, so every channel routes to onPluginMessageReceived.
        register(CHANNEL_AUTH_STATE, false);
        register(CHANNEL_MAIN,       false);
        register(CHANNEL_VELOCITY,   false);
        register(CHANNEL_BUNGEE,     false);
        register(CHANNEL_BUNGEE_MAIN, false);

        register(CHANNEL_AUTH_STATE, true);
        register(CHANNEL_MAIN,       true);
        register(CHANNEL_VELOCITY,   true);
        register(CHANNEL_BUNGEE,     true);
        register(CHANNEL_BUNGEE_MAIN, true);

        plugin.getLogger().info("[Network] Plugin messaging channels registered (Legacy + Modern).");
    }

    private void register(String channel, boolean incoming) {
        if (incoming) {
            plugin.getServer().getMessenger().registerIncomingPluginChannel(plugin, channel, this);
        } else {
            plugin.getServer().getMessenger().registerOutgoingPluginChannel(plugin, channel);
        }
    }

    public void sendAuthState(Player player) {
        // Sends only when the proxy mode needs a proxy and network sessions are enabled, which is
        // the default.
        if (!plugin.getProxyValidator().getProxyMode().requiresProxy()) return;
        if (!plugin.getConfig().getBoolean("network-sessions.enabled", true)) return;

        // Falls back to "unknown" when the connection address is null, so the packet always
        // carries two fields after the action.
        String ip = player.getAddress() != null ? player.getAddress().getAddress().getHostAddress() : "unknown";
        // Layout: "AUTH_STATE", then the UUID string, then the IP string, each written by writeUTF
        // with a two-byte length prefix.
        byte[] data = buildPacket(ACTION_AUTH, player.getUniqueId().toString(), ip);

        sendOnModernChannels(player, data);
        sendOnLegacyChannels(player, data);
        plugin.getLogger().fine("[Network] Sent AUTH_STATE for " + player.getName());
    }

    public void sendSessionClear(Player player) {
        if (!plugin.getProxyValidator().getProxyMode().requiresProxy()) return;
        if (!plugin.getConfig().getBoolean("network-sessions.enabled", true)) return;
        // When this switch is false, no clear packet goes out and the proxy side keeps its
        // session.
        if (!plugin.getConfig().getBoolean("network-sessions.clear-session-on-proxy-quit", true)) return;

        byte[] data = buildPacket(ACTION_CLEAR, player.getUniqueId().toString());

        sendOnModernChannels(player, data);
        sendOnLegacyChannels(player, data);
        plugin.getLogger().fine("[Network] Sent SESSION_CLEAR for " + player.getName());
    }

    public void requestSessionVerify(Player player) {
        if (!plugin.getProxyValidator().getProxyMode().requiresProxy()) return;
        // Gated by the remember-during-proxy-connection flag rather than by
        // network-sessions.enabled.
        if (!plugin.getConfig().getBoolean("network-sessions.remember-during-proxy-connection", true)) return;

        byte[] data = buildPacket(ACTION_VERIFY, player.getUniqueId().toString());
        sendOnModernChannels(player, data);
        sendOnLegacyChannels(player, data);
    }

    @Override
    public void onPluginMessageReceived(String channel, Player player, byte[] message) {
        try {
            // A message shorter than its declared strings makes readUTF throw EOFException, which
            // is an IOException, so truncated packets are logged and dropped.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(message));
            String action = in.readUTF();

            switch (action) {
                case ACTION_VALID -> handleSessionValid(in, player);
                case ACTION_CLEAR -> handleSessionClear(in);
                // Any other action is only logged at fine level and changes nothing.
                default -> plugin.getLogger().fine("[Network] Unknown packet action '" + action + "' on channel " + channel);
            }
        } catch (IOException e) {
            plugin.getLogger().log(Level.WARNING, "[Network] Failed to parse plugin message on channel " + channel, e);
        }
    }

    private void handleSessionValid(DataInputStream in, Player player) throws IOException {
        String uuidStr = in.readUTF();
        String reportedIp = in.readUTF();

        UUID uuid;
        try {
            uuid = UUID.fromString(uuidStr);
        } catch (IllegalArgumentException e) {
            plugin.getLogger().warning("[Network] Received SESSION_VALID with invalid UUID: " + uuidStr);
            return;
        }

        // Rejects a SESSION_VALID naming another player, so one connection's message cannot
        // restore someone else's login.
        if (!uuid.equals(player.getUniqueId())) {
            plugin.getLogger().warning("[Network] Received SESSION_VALID for " + uuid
                    + " on the connection of " + player.getName() + " (" + player.getUniqueId() + "), ignoring.");
            return;
        }

        // The IP checks below use the server's own view of the connection. The proxy-reported
        // address is only logged when it differs.
        String ip = player.getAddress() != null ? player.getAddress().getAddress().getHostAddress() : "unknown";
        if (!ip.equals(reportedIp)) {
            plugin.getLogger().fine("[Network] SESSION_VALID address " + reportedIp
                    + " differs from connection address " + ip + " for " + player.getName());
        }

        boolean sameIpOnly = plugin.getConfig()
                .getBoolean("session.same-ip-only", true);

        String storedIp = networkSessionManager.getAuthenticatedIp(uuid);
        boolean ipOk = !sameIpOnly || storedIp == null || storedIp.equals(ip);

        // Nothing is restored unless the store still holds a session for this UUID.
        if (!networkSessionManager.isAuthenticated(uuid) || !ipOk) {
            return;
        }

        // Login state, the message and the event are applied in a main-thread task. isOnline
        // guards against the player leaving before the task runs.
        Bukkit.getScheduler().runTask(plugin, () -> {
            if (player.isOnline()) {
                plugin.setAuthenticated(uuid, true);
                // Refreshing restarts the session timeout, so the restored login gets a full
                // window.
                networkSessionManager.refreshSession(uuid);

                player.sendMessage(plugin.getMessageManager().getMessageNoPrefix("network-session.restored"));
                plugin.getLogger().info("[NetworkSession] Auto-login via network session for " + player.getName());
                Bukkit.getPluginManager().callEvent(new PlayerLoginSuccessEvent(player, true));

                // The account lookup is database work, so it runs off the main thread. A missing
                // account skips the staff check, and SQL errors are only logged.
                Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                    try {
                        Optional<PlayerAccount> accOpt = plugin.getDatabase().getAccountByUsername(player.getName());
                        accOpt.ifPresent(acc -> plugin.getStaffSecurityManager().checkStaffSecurity(player, acc, ip));
                    } catch (SQLException e) {
                        plugin.getLogger().warning("Failed to fetch account for staff security check: " + e.getMessage());
                    }
                });
            }
        });
    }

    private void handleSessionClear(DataInputStream in) throws IOException {
        String uuidStr = in.readUTF();
        try {
            UUID uuid = UUID.fromString(uuidStr);
            networkSessionManager.invalidateSession(uuid);
        } catch (IllegalArgumentException e) {
            plugin.getLogger().warning("[Network] Received SESSION_CLEAR with invalid UUID: " + uuidStr);
        }
    }

    /**
     * Varargs let one builder serve packets with one or two fields. An IOException yields an empty
     * array, which both send helpers treat as nothing to send.
     */
    private byte[] buildPacket(String action, String... fields) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(action);
            for (String field : fields) {
                out.writeUTF(field);
            }
            return bytes.toByteArray();
        } catch (IOException e) {
            plugin.getLogger().log(Level.SEVERE, "[Network] Failed to build packet", e);
            return new byte[0];
        }
    }

    private void sendOnModernChannels(Player player, byte[] data) {
        if (data.length == 0) return;
        sendSafe(player, CHANNEL_AUTH_STATE, data);
        sendSafe(player, CHANNEL_MAIN,       data);
    }

    private void sendOnLegacyChannels(Player player, byte[] data) {
        if (data.length == 0) return;
        sendSafe(player, CHANNEL_BUNGEE,      data);
        sendSafe(player, CHANNEL_BUNGEE_MAIN, data);
    }

    /**
     * A failure on one channel is logged at fine level and does not stop sending on the remaining
     * channels.
     */
    private void sendSafe(Player player, String channel, byte[] data) {
        try {
            player.sendPluginMessage(plugin, channel, data);
        } catch (Exception e) {
            plugin.getLogger().fine("[Network] Could not send on channel " + channel + ": " + e.getMessage());
        }
    }
}
