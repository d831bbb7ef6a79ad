/*
 * Builds a webhook body with one embed on the calling thread, then posts it to the configured URL
 * from a Bukkit async task. The enabled flag and URL are read from the config on every call, so
 * nothing is built while sending is off. The caller gets no result: the HTTP status and any
 * failure only reach the log.
 */
package dev.zentetix.crafterslogin.services;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import dev.zentetix.crafterslogin.CraftersLogin;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;

import org.bukkit.Bukkit;

/**
 * Posts notices to the Discord webhook set in discord.webhook-url, one embed per message, while
 * discord.enabled is on.
 */
public class DiscordWebhookService {

    private final CraftersLogin plugin;

    public DiscordWebhookService(CraftersLogin plugin) {
        this.plugin = plugin;
    }

    /**
     * Sends off the main thread. Nothing is sent while disabled or without a URL; a failed post is
     * logged and not retried.
     */
    public void sendMessage(String title, String description, int color) {
        // Both settings are checked before any JSON is built, so a disabled service costs only two
        // config reads per call.
        if (!plugin.getConfig().getBoolean("discord.enabled", false)) return;
        String webhookUrl = plugin.getConfig().getString("discord.webhook-url", "");
        if (webhookUrl == null || webhookUrl.isEmpty()) return;

        JsonObject embed = new JsonObject();
        embed.addProperty("title", title);
        embed.addProperty("description", description);
        // The color goes out as a plain JSON integer, so 0xFF0000 is written as 16711680.
        embed.addProperty("color", color);
        // Instant.toString gives an ISO-8601 UTC time ending in "Z".
        embed.addProperty("timestamp", Instant.now().toString());
        JsonArray embeds = new JsonArray();
        embeds.add(embed);
        JsonObject payload = new JsonObject();
        payload.addProperty("username", "CraftersLogin");
        payload.add("embeds", embeds);
        // The body is serialized here, so the async task only uses the captured byte array and URL
        // and reads no plugin state.
        byte[] body = payload.toString().getBytes(StandardCharsets.UTF_8);

        // Network I/O stays off the server's main thread, and sendMessage returns before the post
        // starts.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(webhookUrl).openConnection();
                conn.setRequestMethod("POST");
                // The 5 second connect and read limits bound how long an async worker can be held
                // by a slow endpoint.
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestProperty("User-Agent", "CraftersLogin");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body);
                }
                // Reading the status code completes the request; any 2xx counts as success, and
                // anything else is only logged.
                int code = conn.getResponseCode();
                if (code < 200 || code >= 300) {
                    plugin.getLogger().warning("[Discord] Webhook answered HTTP " + code);
                }
                conn.disconnect();
            } catch (Exception e) {
                // A malformed URL also ends up here, because the URL is first parsed inside the
                // task.
                plugin.getLogger().warning("[Discord] Failed to send webhook: " + e.getMessage());
            }
        });
    }
}
