package dev.zentetix.crafterslogin.utils;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/**
 * Mojang profile lookup by name. Used by the server plugin and the proxy plugin alike, so it
 * depends on neither host.
 */
public class MojangAPI {

    private static final String PROFILE_URL = "https://api.mojang.com/users/profiles/minecraft/";
    private static final int TIMEOUT_MS = 5000;

    /**
     * Looks up the Mojang UUID of a name, off the calling thread.
     *
     * @param username The player name
     * @return The premium UUID, or empty when the name has no Mojang account (204/404) or the
     *         lookup fails
     */
    public static CompletableFuture<Optional<UUID>> getUUID(String username) {
        return CompletableFuture.supplyAsync(() -> {
            HttpURLConnection conn = null;
            try {
                URI uri = URI.create(PROFILE_URL + URLEncoder.encode(username, StandardCharsets.UTF_8));
                conn = (HttpURLConnection) uri.toURL().openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(TIMEOUT_MS);
                conn.setReadTimeout(TIMEOUT_MS);
                conn.setRequestProperty("Accept", "application/json");

                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return Optional.empty();
                }

                try (Reader reader = new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8)) {
                    JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                    if (!json.has("id")) {
                        return Optional.empty();
                    }
                    return Optional.of(fromUndashed(json.get("id").getAsString()));
                }
            } catch (Exception e) {
                return Optional.empty();
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        });
    }

    /**
     * Mojang sends the id as 32 hex digits without dashes.
     */
    private static UUID fromUndashed(String id) {
        String hex = id.replace("-", "");
        if (hex.length() != 32) {
            throw new IllegalArgumentException("Invalid Mojang id: " + id);
        }
        return new UUID(Long.parseUnsignedLong(hex.substring(0, 16), 16),
                Long.parseUnsignedLong(hex.substring(16), 16));
    }
}
