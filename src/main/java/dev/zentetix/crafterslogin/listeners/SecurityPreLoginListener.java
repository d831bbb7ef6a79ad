/*
 * Refuses incoming connections whose IP fails the VPN or geographic checks of IPSecurityService,
 * and can report each block to the Discord service. If both checks are off, no lookup happens.
 * Loopback addresses and addresses starting with 192.168. or 10. are let through unchecked.
 */
package dev.zentetix.crafterslogin.listeners;

import com.google.inject.Inject;

import dev.zentetix.crafterslogin.CraftersLogin;
import dev.zentetix.crafterslogin.services.IPSecurityService;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;

/**
 * Listener that checks incoming raw connections for VPN and Geo restrictions.
 */
public class SecurityPreLoginListener implements Listener {

    private final CraftersLogin plugin;
    private final IPSecurityService ipSecurityService;

    @Inject
    public SecurityPreLoginListener(CraftersLogin plugin, IPSecurityService ipSecurityService) {
        this.plugin = plugin;
        this.ipSecurityService = ipSecurityService;
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onAsyncPlayerPreLogin(AsyncPlayerPreLoginEvent event) {
        // Si ambos están desactivados, saltamos de inmediato sin costos
        if (!ipSecurityService.isVpnEnabled() && !ipSecurityService.isGeoEnabled()) {
            return;
        }

        // The textual address is both what the exemptions match and what checkIP receives.
        String ip = event.getAddress().getHostAddress();
        
        // No validamos localhost o IPs privadas (LAN) para evitar bloqueos internos
        if (ip.equals("127.0.0.1") || ip.equals("0:0:0:0:0:0:0:1") ||
            ip.startsWith("192.168.") || ip.startsWith("10.")) {
            return;
        }

        // This runs in the asynchronous pre-login event, so the main server thread does not wait
        // on the check.
        IPSecurityService.IPCheckResult result = ipSecurityService.checkIP(ip);
        if (!result.allowed) {
            // Traducir el color desde el kick message (&c -> §c)
            String coloredMessage = result.kickMessage.replace('&', '\u00A7');
            event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_OTHER, coloredMessage);
            
            // A report is sent only when a Discord service exists and discord.events.failed-login
            // is true, which is the default. The IP is wrapped in || so it shows as a spoiler, and
            // 0xFFA500 is passed as the colour.
            if (plugin.getDiscordService() != null &&
                plugin.getConfig().getBoolean("discord.events.failed-login", true)) {
                plugin.getDiscordService().sendMessage(
                    "🛡️ Blocked Connection",
                    "**Player:** " + event.getName() + "\n" +
                    "**IP:** ||" + ip + "||\n" +
                    "**Reason:** " + result.reason,
                    0xFFA500 // Orange
                );
            }
        }
    }
}
