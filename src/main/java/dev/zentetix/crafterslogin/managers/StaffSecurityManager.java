/*
 * Runs extra login checks for non-premium players who hold the staff security permission, then
 * freezes or kicks them based on the result. checkStaffSecurity does the country and IP checks on
 * a background task and hands every kick, freeze and message back to the main thread. In
 * frozenStaff, true means a secret answer must be set and false means it must be entered.
 * isFrozen, needsSetup and clearFrozen read and clear that state, and recordFailedAttempt counts
 * wrong answers.
 */
package dev.zentetix.crafterslogin.managers;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import dev.zentetix.crafterslogin.CraftersLogin;
import dev.zentetix.crafterslogin.models.PlayerAccount;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

@Singleton
public class StaffSecurityManager {

    private final CraftersLogin plugin;
    private final Map<UUID, Boolean> frozenStaff = new ConcurrentHashMap<>();
    private final Map<UUID, AtomicInteger> failedAttempts = new ConcurrentHashMap<>();

    @Inject
    public StaffSecurityManager(CraftersLogin plugin) {
        this.plugin = plugin;
    }

    public void checkStaffSecurity(Player player, PlayerAccount account, String currentIp) {
        if (!plugin.getConfig().getBoolean("staff-security.enabled", true)) return;
        if (account.isPremium()) return; // Skip for premium users
        if (!player.hasPermission("crafterslogin.staff.security")) return;

        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            // Check GeoIP
            boolean kick = false;
            String kickMessage = "";

            if (plugin.getConfig().getBoolean("staff-security.geoip.enabled", true)) {
                List<String> allowedCountries = plugin.getConfig().getStringList("staff-security.geoip.allowed-countries");
                // An empty allowed list, or a country lookup that returns null, lets the player
                // through this check.
                if (!allowedCountries.isEmpty()) {
                    String country = plugin.getIpSecurityService().getCountryCode(currentIp);
                    if (country != null) {
                        boolean allowed = false;
                        for (String c : allowedCountries) {
                            if (c.equalsIgnoreCase(country)) {
                                allowed = true;
                                break;
                            }
                        }
                        if (!allowed) {
                            kick = true;
                            kickMessage = plugin.getMessageManager().getMessageNoPrefix("security.ip-country-blocked");
                        }
                    }
                }
            }

            // The strict lock runs only when the country check did not already kick the player. A
            // stored last IP of null never triggers it.
            if (!kick && plugin.getConfig().getBoolean("staff-security.geoip.strict-ip-lock", false)) {
                String lastIp = account.getLastIp();
                if (lastIp != null && !lastIp.equals(currentIp)) {
                    kick = true;
                    kickMessage = plugin.getMessageManager().getMessageNoPrefix("security.ip-strict-blocked");
                }
            }

            if (kick) {
                final String finalMsg = kickMessage;
                // The kick runs on the main thread, as Bukkit player calls require, and returning
                // here skips the secret-answer checks.
                Bukkit.getScheduler().runTask(plugin, () -> player.kickPlayer(finalMsg));
                return;
            }

            // Staff Security Answer check
            String answer = account.getSecretAnswer();
            // With no answer stored, the player is frozen for setup when the answer is forced.
            // Otherwise, a change from the stored last IP freezes them for an answer. With an
            // answer and the same IP, nothing is frozen.
            if (answer == null || answer.isEmpty()) {
                if (plugin.getConfig().getBoolean("staff-security.force-secret-answer", true)) {
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        frozenStaff.put(player.getUniqueId(), true); // true means needs answer setup
                        player.sendMessage(plugin.getMessageManager().getMessageNoPrefix("staff-security.set-answer-prompt"));
                    });
                }
            } else if (plugin.getConfig().getBoolean("staff-security.check-ip-change", true)) {
                String lastIp = account.getLastIp();
                if (lastIp != null && !lastIp.equals(currentIp)) {
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        frozenStaff.put(player.getUniqueId(), false); // false means needs answer login
                        player.sendMessage(plugin.getMessageManager().getMessageNoPrefix("staff-security.ip-changed-challenge"));
                    });
                }
            }
        });
    }

    public boolean isFrozen(UUID uuid) {
        return frozenStaff.containsKey(uuid);
    }

    public boolean needsSetup(UUID uuid) {
        // Returns false both for an answer challenge and for a player who is not frozen at all.
        return frozenStaff.getOrDefault(uuid, false);
    }

    public void clearFrozen(UUID uuid) {
        frozenStaff.remove(uuid);
        failedAttempts.remove(uuid);
    }

    public void recordFailedAttempt(Player player) {
        AtomicInteger attempts = failedAttempts.computeIfAbsent(player.getUniqueId(), k -> new AtomicInteger(0));
        // Kicks on the third wrong answer and on each one after it. The kick does not reset the
        // counter; only clearFrozen does.
        if (attempts.incrementAndGet() >= 3) {
            Bukkit.getScheduler().runTask(plugin, () -> {
                player.kickPlayer(plugin.getMessageManager().getMessageNoPrefix("staff-security.answer-wrong"));
            });
        }
    }
}
