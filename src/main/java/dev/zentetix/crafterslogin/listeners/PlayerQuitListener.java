package dev.zentetix.crafterslogin.listeners;

import dev.zentetix.crafterslogin.CraftersLogin;

import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

public class PlayerQuitListener implements Listener {

    private final CraftersLogin plugin;

    public PlayerQuitListener(CraftersLogin plugin) {
        this.plugin = plugin;
    }

    /**
     * Drops the per-player state kept while online, so a rejoin starts unauthenticated. The stored
     * session is kept, so the IP auto-login still works within its duration.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerQuit(final PlayerQuitEvent event) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();

        // Sent first, while the connection to the proxy is still there.
        this.plugin.getProxyMessagingManager().sendSessionClear(player);

        this.plugin.removeAuthenticated(uuid);
        this.plugin.setPending2FA(uuid, false);
        this.plugin.getCaptchaManager().clear(uuid);
        this.plugin.getSignLoginManager().cleanup(uuid);
        this.plugin.getStaffSecurityManager().clearFrozen(uuid);
        this.plugin.getTwoFactorService().cancelSetup(player);
    }
}
