/*
 * Turns the plugin's register, successful-login and failed-login events into messages sent through
 * the Discord webhook service. Each message has a title, a body and a color value. Each handler
 * first checks its own discord.events setting. Register and failed-login messages are on by
 * default, and login messages are off by default. The player and IP text is built from the event's
 * player at the moment the event fires.
 */
package dev.zentetix.crafterslogin.listeners;

import dev.zentetix.crafterslogin.CraftersLogin;
import dev.zentetix.crafterslogin.api.events.PlayerFailedLoginEvent;
import dev.zentetix.crafterslogin.api.events.PlayerLoginSuccessEvent;
import dev.zentetix.crafterslogin.api.events.PlayerRegisterEvent;
import dev.zentetix.crafterslogin.services.DiscordWebhookService;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

public class DiscordEventListener implements Listener {

    private final DiscordWebhookService discordService;
    private final CraftersLogin plugin;

    public DiscordEventListener(CraftersLogin plugin, DiscordWebhookService discordService) {
        this.plugin = plugin;
        this.discordService = discordService;
    }

    @EventHandler
    public void onPlayerRegister(PlayerRegisterEvent event) {
        if (!this.plugin.getConfig().getBoolean("discord.events.register", true)) return;

        String playerName = event.getPlayer().getName();
        // When the player has no socket address, the text Unknown IP is sent instead. The IP is
        // wrapped in Discord spoiler markup so it is hidden until clicked.
        String ip = event.getPlayer().getAddress() != null ? event.getPlayer().getAddress().getAddress().getHostAddress() : "Unknown IP";
        
        discordService.sendMessage(
                "🆕 New Player Registered",
                "**Player:** " + playerName + "\n" +
                        "**IP:** ||" + ip + "||",
                0x00FF00 // Green
        );
    }

    @EventHandler
    public void onPlayerLoginSuccess(PlayerLoginSuccessEvent event) {
        // Unlike the other two events, this one defaults to false, so logins are reported only
        // when the setting is enabled.
        if (!this.plugin.getConfig().getBoolean("discord.events.login", false))
            return;

        String playerName = event.getPlayer().getName();
        // The event's premium flag picks the method label. True gives Premium/AutoLogin, and false
        // gives Password.
        String method = event.isPremiumAuth() ? "Premium/AutoLogin" : "Password";

        discordService.sendMessage(
                "✅ Player Logged In",
                "**Player:** " + playerName + "\n" +
                        "**Method:** " + method,
                0x00AAFF // Light Blue
        );
    }

    @EventHandler
    public void onPlayerFailedLogin(PlayerFailedLoginEvent event) {
        if (!this.plugin.getConfig().getBoolean("discord.events.failed-login", true)) return;

        String playerName = event.getPlayer().getName();
        String ip = event.getPlayer().getAddress() != null ?
                event.getPlayer().getAddress().getAddress().getHostAddress() : "Unknown IP";

        // The body always ends with the fixed incorrect-password note, whatever led to the event.
        discordService.sendMessage(
                "⚠️ Failed Login Attempt",
                "**Player:** " + playerName + "\n" +
                        "**IP:** ||" + ip + "||\n" +
                        "*Incorrect password entered.*",
                0xFF0000 // Red
        );
    }
}
