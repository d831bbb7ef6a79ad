/*
 * Handles plugin messages from the proxy that report whether a player is authenticated. The
 * payload on the accepted channel is read as text. AUTH_STATUS:<uuid>:<status> for the player
 * whose connection carried it marks him authenticated when the status is true, teleports him to
 * the JOIN spawn and fires PlayerLoginSuccessEvent. Other channels, other prefixes, fewer than
 * three fields, a mismatched UUID or a non-true status change nothing.
 */
package dev.zentetix.crafterslogin.listeners;

import dev.zentetix.crafterslogin.CraftersLogin;
import dev.zentetix.crafterslogin.api.events.PlayerLoginSuccessEvent;
import dev.zentetix.crafterslogin.models.SpawnType;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.messaging.PluginMessageListener;

/**
 * Listener for proxy (Velocity/BungeeCord) messages.
 * Receives authentication status updates from the proxy.
 */
public class ProxyMessageListener implements PluginMessageListener {

    private final CraftersLogin plugin;
    public static final String CHANNEL = "crafterslogin:auth";

    public ProxyMessageListener(CraftersLogin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void onPluginMessageReceived(String channel, Player player, byte[] message) {
        if (!channel.equals("crafterslogin:premium")) {
            return;
        }

        try {
            // The bytes are decoded with the platform default charset.
            String data = new String(message);
            plugin.getLogger().info("Received plugin message from proxy: " + data);

            if (data.startsWith("AUTH_STATUS:")) {
                // Splitting on ':' gives the prefix, the UUID and the status; any further fields
                // are ignored. parseBoolean returns true only for "true", ignoring case, so any
                // other text counts as false.
                String[] parts = data.split(":");
                if (parts.length >= 3) {
                    String uuidStr = parts[1];
                    boolean isAuthenticated = Boolean.parseBoolean(parts[2]);

                    // A malformed UUID throws IllegalArgumentException, which the catch below logs
                    // as a parse failure.
                    UUID uuid = UUID.fromString(uuidStr);
                    // The proxy tells each player's own status on his own connection.
                    if (!uuid.equals(player.getUniqueId())) {
                        plugin.getLogger().warning("Ignored AUTH_STATUS for " + uuid + " on the connection of " + player.getName());
                        return;
                    }
                    
                    if (isAuthenticated) {
                        plugin.setAuthenticated(uuid, true);
                        plugin.getLogger().info("Player " + uuid + " authenticated via proxy");
                        
                        // Teleport to join spawn if the player is online
                        Player onlinePlayer = plugin.getServer().getPlayer(uuid);
                        // The player is looked up again by UUID; after the equality check above,
                        // this is the same player whose connection sent the message.
                        if (onlinePlayer != null && onlinePlayer.isOnline()) {
                            plugin.getSpawnManager().teleportToSpawn(onlinePlayer, SpawnType.JOIN);
                            Bukkit.getPluginManager().callEvent(new PlayerLoginSuccessEvent(onlinePlayer, true));
                        }
                    }
                }
            }
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to parse proxy message: " + e.getMessage());
        }
    }
}
