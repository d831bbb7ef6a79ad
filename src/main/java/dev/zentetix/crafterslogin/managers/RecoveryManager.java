/*
 * Issues six-digit recovery PINs per username and checks them, keeping each one for ten minutes.
 * Usernames are lowercased on every path, so lookups ignore case, and a new PIN replaces any
 * pending one.
 */
package dev.zentetix.crafterslogin.managers;

import dev.zentetix.crafterslogin.CraftersLogin;

import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RecoveryManager {

    private final Map<String, RecoveryRequest> pendingRecoveries = new ConcurrentHashMap<>();
    private static final long EXPIRY_TIME_MS = 10 * 60 * 1000; // 10 minutes
    private static final SecureRandom SECURE_RANDOM = new SecureRandom();

    public RecoveryManager(CraftersLogin plugin) {
        // Sweeps expired requests off the main thread every 1200 ticks, which is one minute at 20
        // ticks a second. validateRecoveryPin also checks expiry, so a request that has expired
        // but not yet been swept still fails.
        plugin.getServer().getScheduler().runTaskTimerAsynchronously(plugin, () -> {
            long now = System.currentTimeMillis();
            pendingRecoveries.entrySet().removeIf(entry -> now > entry.getValue().expiresAt);
        }, 20L * 60, 20L * 60); // Run every minute
    }

    public String generateRecoveryPin(String username) {
        // Zero-padded to six digits: a draw of 42 becomes 000042.
        String pin = String.format("%06d", SECURE_RANDOM.nextInt(1000000));
        pendingRecoveries.put(username.toLowerCase(), new RecoveryRequest(pin, System.currentTimeMillis() + EXPIRY_TIME_MS));
        return pin;
    }

    public boolean validateRecoveryPin(String username, String pin) {
        String lowerUser = username.toLowerCase();
        RecoveryRequest req = pendingRecoveries.get(lowerUser);
        if (req != null && req.pin.equals(pin) && System.currentTimeMillis() <= req.expiresAt) {
            // Removed on success so each PIN works only once. A wrong PIN leaves the request in
            // place.
            pendingRecoveries.remove(lowerUser);
            return true;
        }
        return false;
    }

    public void clearPending(String username) {
        pendingRecoveries.remove(username.toLowerCase());
    }

    private static class RecoveryRequest {
        final String pin;
        final long expiresAt;

        RecoveryRequest(String pin, long expiresAt) {
            this.pin = pin;
            this.expiresAt = expiresAt;
        }
    }
}
