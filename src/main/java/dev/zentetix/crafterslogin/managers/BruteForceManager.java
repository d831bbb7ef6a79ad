/*
 * Tracks failed logins per IP address and turns them into timed or permanent bans.
 * recordFailedAttempt raises the count and writes a ban expiry into bannedIps. checkIp later reads
 * that expiry and answers with a message key or null, clearing both maps once a temporary ban has
 * run out. An expiry of Long.MAX_VALUE marks a permanent ban.
 */
package dev.zentetix.crafterslogin.managers;

import dev.zentetix.crafterslogin.CraftersLogin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BruteForceManager {

    /** Failures from one IP that bring the temporary ban. */
    private static final int TEMP_BAN_ATTEMPTS = 5;

    private final CraftersLogin plugin;
    /**
     * Failure count per IP. Only a successful login or an expired ban clears it, so failures keep
     * adding up across temporary bans.
     */
    private final Map<String, Integer> failedAttempts = new ConcurrentHashMap<>();
    private final Map<String, Long> bannedIps = new ConcurrentHashMap<>();

    public BruteForceManager(CraftersLogin plugin) {
        this.plugin = plugin;
    }

    /**
     * Returns null if IP can attempt to login.
     * Returns "security.brute-force-temp-ban" if temporarily banned.
     * Returns "security.brute-force-perm-ban" if permanently banned.
     */
    public String checkIp(String ip) {
        if (!plugin.getConfig().getBoolean("security.brute-force.enabled", true)) return null;

        if (bannedIps.containsKey(ip)) {
            long expireTime = bannedIps.get(ip);

            // A permanent ban stores Long.MAX_VALUE, which the clock never exceeds, so only
            // temporary bans are lifted here. Lifting one also resets the failure count to zero.
            if (System.currentTimeMillis() > expireTime) {
                // Expired
                bannedIps.remove(ip);
                failedAttempts.remove(ip);
                return null;
            }

            if (expireTime == Long.MAX_VALUE) {
                return "security.brute-force-perm-ban";
            } else {
                return "security.brute-force-temp-ban";
            }
        }
        return null;
    }

    public boolean hasFailedAttempts(String ip) {
        return failedAttempts.getOrDefault(ip, 0) > 0;
    }

    /**
     * Failed logins this IP has left before the temporary ban, never below 0.
     */
    public int getAttemptsBeforeBan(String ip) {
        // Example: after 3 failures this gives 5 - 3 = 2, and after 7 it gives 0.
        return Math.max(0, TEMP_BAN_ATTEMPTS - failedAttempts.getOrDefault(ip, 0));
    }

    public void recordFailedAttempt(String ip) {
        if (!plugin.getConfig().getBoolean("security.brute-force.enabled", true)) return;

        int attempts = failedAttempts.getOrDefault(ip, 0) + 1;
        failedAttempts.put(ip, attempts);

        int maxBeforeWarn = plugin.getConfig().getInt("security.brute-force.max-attempts-before-warning", 3);
        int tempBanMins = plugin.getConfig().getInt("security.brute-force.minutes-ban-after-5-fails", 5);
        boolean permBan = plugin.getConfig().getBoolean("security.brute-force.perm-ban-after-10-fails", true);

        // The count keeps rising during a temporary ban, so failures 5 through 9 each push the
        // expiry forward again. The tenth becomes permanent if the setting allows it.
        if (attempts >= 10 && permBan) {
            bannedIps.put(ip, Long.MAX_VALUE); // Perm ban
            plugin.getLogger().warning("[Security] IP " + ip + " permanently banned for brute force (10+ fails).");
        } else if (attempts >= TEMP_BAN_ATTEMPTS) {
            // With the default 5 minutes, the expiry is now + 5 * 60 * 1000 = 300000 ms. The long
            // literals keep the product in long arithmetic.
            long expire = System.currentTimeMillis() + (tempBanMins * 60L * 1000L);
            bannedIps.put(ip, expire);
            plugin.getLogger().warning("[Security] IP " + ip + " temporarily banned for " + tempBanMins + " mins (5+ fails).");
        } else if (attempts >= maxBeforeWarn) {
            plugin.getLogger().info("[Security] IP " + ip + " has failed " + attempts + " times.");
        }
    }

    public void recordSuccessfulLogin(String ip) {
        failedAttempts.remove(ip);
    }

    public long getRemainingMinutes(String ip) {
        if (bannedIps.containsKey(ip)) {
            long expire = bannedIps.get(ip);
            if (expire == Long.MAX_VALUE) return -1; // infinite
            long remaining = expire - System.currentTimeMillis();
            // Rounds up by adding one whole minute: 90 seconds left gives 90000 / 60000 + 1 = 2.
            return (remaining / 60000) + 1;
        }
        return 0;
    }
}
