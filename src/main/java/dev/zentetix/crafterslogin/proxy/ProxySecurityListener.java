/*
 * Enforces proxy-only access across a player's connection using Bukkit events. When the validator
 * reports mode NONE, the pre-login handler records the connecting address in connectionAttempts,
 * and the login handler takes it back out and refuses the login. In a mode that requires a proxy,
 * the join handler registers the player with the network bridge. It then schedules a later check
 * that kicks the player unless the bridge has marked the proxy plugin as verified. The quit
 * handler clears both the bridge entry and any recorded attempt, so the shared map only holds
 * players between pre-login and their login, join or quit.
 */
package dev.zentetix.crafterslogin.proxy;

import dev.zentetix.crafterslogin.CraftersLogin;

import java.net.InetAddress;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.scheduler.BukkitRunnable;

public class ProxySecurityListener implements Listener {

    private final CraftersLogin plugin;
    private final ProxyValidator proxyValidator;
    private final NetworkBridge networkBridge;

    /**
     * Keyed by player UUID. It is written on the async pre-login thread and read or removed on the
     * main thread, hence a concurrent map. Each entry lives only until the matching login, join or
     * quit handler removes it.
     */
    private final Map<UUID, ConnectionAttempt> connectionAttempts;

    public ProxySecurityListener(CraftersLogin plugin, ProxyValidator proxyValidator, NetworkBridge networkBridge) {
        this.plugin = plugin;
        this.proxyValidator = proxyValidator;
        this.networkBridge = networkBridge;
        this.connectionAttempts = new ConcurrentHashMap<>();
    }

    public void register() {
        Bukkit.getPluginManager().registerEvents(this, plugin);
        plugin.getLogger().info("[Proxy] Security listener registered (ProtocolLib-free)");
    }

    /**
     * Only empties the attempts map; it touches neither the network bridge nor tasks already
     * scheduled by the join handler.
     */
    public void unregister() {
        connectionAttempts.clear();
    }

    /**
     * LOWEST priority runs this ahead of other handlers for the same event. It only records the
     * attempt and never disallows it, so the refusal happens later at the login stage.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onAsyncPlayerPreLogin(AsyncPlayerPreLoginEvent event) {
        ProxyMode mode = proxyValidator.getProxyMode();

        if (mode != ProxyMode.NONE) {
            return;
        }

        UUID uuid = event.getUniqueId();
        String name = event.getName();
        InetAddress address = event.getAddress();

        // Stored so the login handler, which only gets a Player, can log the address the player
        // came from; a second attempt with the same UUID overwrites the first.
        connectionAttempts.put(uuid, new ConnectionAttempt(uuid, name, address, System.currentTimeMillis()));

        plugin.getLogger().info("[Proxy] Jugador " + name + " desde " +
                address.getHostAddress() + " intentó conectar a servidor STANDALONE (proxy no configurado)");
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlayerLogin(PlayerLoginEvent event) {
        ProxyMode mode = proxyValidator.getProxyMode();

        if (mode != ProxyMode.NONE) {
            return;
        }

        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();
        String name = player.getName();

        try {
            // Taken out of the map: this login is always refused, so no join or quit follows it.
            ConnectionAttempt attempt = connectionAttempts.remove(uuid);
            // With no recorded attempt, for example when pre-login ran while the mode was
            // different, the address is logged as unknown.
            String ip = attempt != null ? attempt.getAddress().getHostAddress() : "unknown";

            String kickMessage = proxyValidator.getDirectConnectionKickMessage();

            event.disallow(PlayerLoginEvent.Result.KICK_OTHER, kickMessage);

            plugin.getLogger().warning("[Proxy] BLOCKED " + name + " from " + ip +
                    " - STANDALONE MODE (no proxy configured)");
            plugin.getLogger().warning("[Proxy] Detected mode: " + mode +
                    " | Source: " + proxyValidator.getDetectedSource());
            plugin.getLogger().fine("[Proxy] To enable proxy: Configure Velocity in paper-global.yml");
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, "[Proxy] Error durante validación de login para " + name, e);
        }
    }

    /**
     * MONITOR runs after every other priority, so the player has fully joined before verification
     * starts.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();
        String name = player.getName();
        ProxyMode mode = proxyValidator.getProxyMode();

        // Clears any attempt left over from pre-login, whatever the mode.
        connectionAttempts.remove(uuid);

        // When the mode does not require a proxy, the player stays on with no verification and no
        // scheduled check.
        if (!mode.requiresProxy()) {
            plugin.getLogger().info("[Proxy] Player " + name + " joined - no proxy verification needed (standalone mode)");
            return;
        }

        plugin.getLogger().info("[Proxy] Proxy mode " + mode + " detected (from " +
                proxyValidator.getDetectedSource() + ") - waiting for proxy plugin verification...");
        plugin.getLogger().info("[Proxy] Player " + name + " joined. Waiting for proxy 'proxy-present' message...");

        // Registering before scheduling lets the bridge record the proxy's announcement for this
        // UUID during the wait; the scheduled task only reads the result.
        networkBridge.registerPendingVerification(uuid);

        // Convert ms to ticks (50ms per tick); fall back to 60 ticks if below 1
        long timeoutTicks = networkBridge.getVerificationTimeout() / 50L;
        if (timeoutTicks < 1) {
            timeoutTicks = 60; // default 3 seconds
        }

        plugin.getLogger().info("[Proxy] Waiting " + (timeoutTicks * 50L) + "ms for proxy plugin announcement...");

        // runTaskLater runs the check once on the main server thread after the delay, which is
        // where kickPlayer has to be called.
        new BukkitRunnable() {
            @Override
            public void run() {
                // The Player captured at join may have quit during the delay, in which case the
                // quit handler has already unregistered it from the bridge.
                if (!player.isOnline()) {
                    plugin.getLogger().info("[Proxy] Player " + name + " disconnected before verification");
                    return;
                }

                boolean verified = networkBridge.isProxyPluginVerified(uuid);

                plugin.getLogger().info("[Proxy] Verification result for " + name + ": " +
                        (verified ? "VERIFIED" : "NOT VERIFIED"));

                if (!verified) {
                    // Kicking fires the quit event, so the quit handler below unregisters the UUID
                    // from the bridge.
                    player.kickPlayer(proxyValidator.getPluginMissingKickMessage());
                    plugin.getLogger().warning("[Proxy] KICKED " + player.getName() +
                            " - CraftersLogin not detected on proxy (timeout - no 'proxy-present' received)");
                } else {
                    plugin.getLogger().info("[Proxy] VERIFIED " + player.getName() +
                            " - CraftersLogin is installed on proxy, all systems active");
                }
            }
        }.runTaskLater(plugin, timeoutTicks);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();

        // Runs for every quit, including kicks from the verification task, so neither the bridge
        // nor the attempts map keeps entries for players who have gone.
        networkBridge.unregisterPlayer(uuid);
        connectionAttempts.remove(uuid);
    }

    /**
     * Keeps only the address out of the values passed in; the login handler reads nothing else
     * from it.
     */
    private static class ConnectionAttempt {
        private final InetAddress address;

        ConnectionAttempt(UUID uuid, String name, InetAddress address, long timestamp) {
            this.address = address;
        }

        InetAddress getAddress() {
            return address;
        }
    }
}
