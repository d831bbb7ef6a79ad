/*
 * Decides whether a username belongs to a paid Minecraft account and records that status on stored
 * player accounts. checkPremium asks MojangAPI for a UUID and remembers the yes/no answer per
 * lowercased name in a map with a configurable lifetime. setPremium builds on that result, fetches
 * the Mojang UUID again and writes the flag and UUID to the account row inside a Bukkit async
 * task. setOffline clears the flag the same way, while both isPremium overloads and
 * getEffectiveUUID query the database on the calling thread. An SQLException is logged and turned
 * into false or a fallback value rather than rethrown.
 */
package dev.zentetix.crafterslogin.managers;

import dev.zentetix.crafterslogin.CraftersLogin;
import dev.zentetix.crafterslogin.database.DatabaseManager;
import dev.zentetix.crafterslogin.models.PlayerAccount;
import dev.zentetix.crafterslogin.utils.MojangAPI;
import dev.zentetix.crafterslogin.utils.UUIDUtils;

import java.sql.SQLException;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.bukkit.Bukkit;

public class PremiumManager {
    
    private final CraftersLogin plugin;
    private final DatabaseManager database;
    /**
     * Keyed by the lowercased username, so "Steve" and "steve" share one entry; an expired entry
     * stays in the map until the next lookup for that name overwrites it.
     */
    private final Map<String, PremiumCacheEntry> premiumCache;
    /**
     * Read once at construction from premium.cache-hours with a default of 24, so a later config
     * change does not affect this instance.
     */
    private final int cacheHours;

    public PremiumManager(CraftersLogin plugin) {
        this.plugin = plugin;
        this.database = plugin.getDatabase();
        this.premiumCache = new ConcurrentHashMap<>();
        this.cacheHours = plugin.getConfig().getInt("premium.cache-hours", 24);
    }

    /**
     * Check if a username is a valid premium Minecraft account
     * Uses cache to avoid repeated API calls
     */
    public CompletableFuture<Boolean> checkPremium(String username) {
        // Check cache first
        PremiumCacheEntry cached = premiumCache.get(username.toLowerCase());
        // A fresh hit skips the network entirely; with 24 hours, an entry written at time T
        // answers lookups until T + 86,400,000 ms.
        if (cached != null && !cached.isExpired()) {
            return CompletableFuture.completedFuture(cached.isPremium());
        }
        
        // Check Mojang API
        return MojangAPI.getUUID(username).thenApply(uuidOpt -> {
            // An empty Optional is cached as not premium for the full lifetime, just like a
            // positive answer.
            boolean isPremium = uuidOpt.isPresent();
            
            // Cache the result
            premiumCache.put(username.toLowerCase(), 
                new PremiumCacheEntry(isPremium, System.currentTimeMillis() + (cacheHours * 3600000L)));
            
            return isPremium;
        });
    }

    /**
     * Set player as premium
     * Fetches the Mojang UUID from the API after the premium check
     */
    public CompletableFuture<Boolean> setPremium(UUID offlineUuid, String username) {
        // When the name is not premium, the future resolves to false without any database access.
        return checkPremium(username).thenCompose(isPremium -> {
            if (!isPremium) {
                return CompletableFuture.completedFuture(false);
            }
            
            // Fetch the Mojang UUID from the API (the cache only holds the premium flag)
            return MojangAPI.getUUID(username).thenCompose(mojangUuidOpt -> {
                if (mojangUuidOpt.isEmpty()) {
                    return CompletableFuture.completedFuture(false); // Failed to fetch UUID from Mojang
                }
                
                UUID mojangUuid = mojangUuidOpt.get();
                // Completed by hand from the scheduler task, because runTaskAsynchronously returns
                // a BukkitTask rather than a future.
                CompletableFuture<Boolean> stored = new CompletableFuture<>();
                
                Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                    try {
                        Optional<PlayerAccount> accountOpt = database.getAccountByUuid(offlineUuid);
                        if (accountOpt.isPresent()) {
                            PlayerAccount account = accountOpt.get();
                            account.setPremium(true);
                            account.setMojangUuid(mojangUuid);
                            database.updateAccount(account);
                        }
                        // False when no account exists for the offline UUID; this method only
                        // updates an existing row and never creates one.
                        stored.complete(accountOpt.isPresent());
                    } catch (SQLException e) {
                        plugin.getLogger().log(Level.SEVERE, "Failed to set premium status", e);
                        stored.complete(false);
                    }
                });
                // Completes after the async database write: true only when the row was updated.
                return stored;
            });
        });
    }

    /**
     * Set player as offline
     */
    public void setOffline(UUID uuid) {
        // Callers get no signal of success; the stored Mojang UUID is left in place, but
        // getEffectiveUUID ignores it once the flag is false.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                Optional<PlayerAccount> accountOpt = database.getAccountByUuid(uuid);
                if (accountOpt.isPresent()) {
                    PlayerAccount account = accountOpt.get();
                    account.setPremium(false);
                    database.updateAccount(account);
                }
            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "Failed to set offline status", e);
            }
        });
    }

    /**
     * Check if player is premium
     */
    public boolean isPremium(UUID uuid) {
        // The query runs on the caller's thread, so calling this from the main server thread waits
        // for the database round trip.
        try {
            Optional<PlayerAccount> account = database.getAccountByUuid(uuid);
            // A missing account and a failed query both read as false, so callers cannot tell "not
            // premium" from "unknown".
            return account.map(PlayerAccount::isPremium).orElse(false);
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to check premium status", e);
            return false;
        }
    }

    /**
     * Check if player is premium by username
     */
    public boolean isPremium(String username) {
        try {
            // Reads only the stored flag; unlike checkPremium, it never consults the cache or
            // Mojang.
            Optional<PlayerAccount> account = database.getAccountByUsername(username);
            return account.map(PlayerAccount::isPremium).orElse(false);
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to check premium status", e);
            return false;
        }
    }

    /**
     * Get effective UUID for a player (considers premium status)
     */
    public UUID getEffectiveUUID(String username) {
        try {
            Optional<PlayerAccount> account = database.getAccountByUsername(username);
            if (account.isPresent()) {
                PlayerAccount acc = account.get();
                // A premium account with no stored Mojang UUID falls back to its offline UUID.
                if (acc.isPremium() && acc.getMojangUuid() != null) {
                    return acc.getMojangUuid();
                }
                return acc.getOfflineUuid();
            }
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to get effective UUID", e);
        }
        // If player doesn't exist, return offline UUID
        return UUIDUtils.generateOfflineUUID(username);
    }

    private static class PremiumCacheEntry {
        private final boolean premium;
        private final long expiry;

        PremiumCacheEntry(boolean premium, long expiry) {
            this.premium = premium;
            this.expiry = expiry;
        }

        boolean isPremium() {
            return premium;
        }

        boolean isExpired() {
            // The comparison is strict, so an entry still counts as valid at exactly its expiry
            // millisecond.
            return System.currentTimeMillis() > expiry;
        }
    }
}
