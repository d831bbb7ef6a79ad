package dev.zentetix.crafterslogin.services;

import dev.zentetix.crafterslogin.CraftersLogin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.concurrent.CompletableFuture;

/**
 * Checks passwords against Have I Been Pwned through its k-anonymity range API: only the first
 * five hex digits of the SHA-1 hash leave the server.
 */
public class HIBPService {

    private static final String RANGE_API_URL = "https://api.pwnedpasswords.com/range/";

    private final CraftersLogin plugin;

    public HIBPService(CraftersLogin plugin) {
        this.plugin = plugin;
    }

    /**
     * Completes off the calling thread. Answers false while security.block-pwned-passwords is off
     * or when the lookup fails, so an unreachable API never blocks a password.
     */
    public CompletableFuture<Boolean> isPasswordCompromised(String password) {
        if (!plugin.getConfig().getBoolean("security.block-pwned-passwords", true)) {
            return CompletableFuture.completedFuture(false);
        }
        return CompletableFuture.supplyAsync(() -> {
            try {
                String hash = sha1Hex(password);
                String prefix = hash.substring(0, 5);
                String suffix = hash.substring(5);

                HttpURLConnection conn = (HttpURLConnection) new URL(RANGE_API_URL + prefix).openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(3000);
                conn.setReadTimeout(3000);
                conn.setRequestProperty("User-Agent", "CraftersLogin");
                if (conn.getResponseCode() != 200) {
                    return false;
                }
                // Each line is SUFFIX:COUNT; a count of 0 is padding, not a breach.
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        int colon = line.indexOf(':');
                        if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(suffix)) {
                            return Long.parseLong(line.substring(colon + 1).trim()) > 0;
                        }
                    }
                }
                return false;
            } catch (Exception e) {
                plugin.getLogger().warning("[HIBP] Password check failed: " + e.getMessage());
                return false;
            }
        });
    }

    private static String sha1Hex(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder(digest.length * 2);
        for (byte b : digest) {
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }
}
