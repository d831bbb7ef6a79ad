/*
 * Tracks which players hold a network-wide login session, keyed by UUID and holding the IP they
 * logged in from. The constructor picks a Redis or in-memory SessionStore from configuration and
 * falls back to memory if building the Redis store throws. In Redis mode, expiry is left to the
 * key TTL. In memory mode, one daemon scheduler thread removes each entry after the timeout, and
 * expiryTasks holds the pending future per player so a new login or refresh can cancel the old
 * one. shutdown should come last, since it stops the scheduler and releases the store.
 */
package dev.zentetix.crafterslogin.network;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import dev.zentetix.crafterslogin.CraftersLogin;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

@Singleton
public class NetworkSessionManager {

    private final CraftersLogin plugin;
    private final SessionStore store;
    /**
     * Holds at most one pending expiry per UUID, because every scheduleMemoryExpiry call is
     * preceded by cancelMemoryExpiry for the same player.
     */
    private final ConcurrentHashMap<UUID, ScheduledFuture<?>> expiryTasks = new ConcurrentHashMap<>();
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "CraftersLogin-SessionExpiry");
        // The thread is a daemon so a pending expiry never keeps the JVM running at exit.
        t.setDaemon(true);
        return t;
    });

    private final boolean redisMode;

    @Inject
    public NetworkSessionManager(CraftersLogin plugin) {
        this.plugin = plugin;

        // Matching is case-insensitive, so "redis" also selects Redis. Any other value means
        // memory.
        String storageType = plugin.getConfig().getString("network-sessions.storage", "MEMORY").toUpperCase();
        if (storageType.equals("REDIS")) {
            SessionStore redisStore;
            try {
                redisStore = new RedisSessionStore(plugin);
            } catch (Exception e) {
                plugin.getLogger().severe("[Redis] Failed to connect. Falling back to MEMORY store. Error: " + e.getMessage());
                redisStore = new MemorySessionStore();
            }
            this.store = redisStore;
            // Capture after fallback so the flag always matches the active store.
            this.redisMode = (this.store instanceof RedisSessionStore);
        } else {
            this.store = new MemorySessionStore();
            this.redisMode = false;
        }

        plugin.getLogger().info("[NetworkSession] Storage backend: " + (redisMode ? "REDIS" : "MEMORY"));
    }

    public void markAuthenticated(UUID uuid, String ip) {
        if (!isNetworkSessionsEnabled()) return;

        // The timeout is converted to seconds for Redis; for example, the default 60 minutes
        // becomes a 3600-second TTL.
        long timeoutMinutes = plugin.getConfig()
                .getLong("network-sessions.fallback-timeout-minutes", 60L);

        if (redisMode) {
            store.put(uuid, ip, timeoutMinutes * 60L);
        } else {
            // Passing -1 asks for no TTL, because the scheduled task does the expiry instead.
            // Cancelling first drops the timer from an earlier login, so that timer cannot remove
            // this new session early.
            store.put(uuid, ip, -1);
            cancelMemoryExpiry(uuid);
            scheduleMemoryExpiry(uuid, timeoutMinutes);
        }

        plugin.getLogger().fine("[NetworkSession] Session started for " + uuid + " from " + ip);
    }

    public boolean isAuthenticated(UUID uuid) {
        return store.contains(uuid);
    }

    public String getAuthenticatedIp(UUID uuid) {
        return store.get(uuid);
    }

    public void invalidateSession(UUID uuid) {
        // Reads first, so the removal, timer cancel and log happen only when a session exists.
        String removed = store.get(uuid);
        if (removed != null) {
            store.remove(uuid);
            cancelMemoryExpiry(uuid);
            plugin.getLogger().fine("[NetworkSession] Session invalidated for " + uuid);
        }
    }

    public void refreshSession(UUID uuid) {
        if (!isAuthenticated(uuid)) return;
        String ip = store.get(uuid);
        // Guards against the entry vanishing, by expiry or another thread, between the contains
        // check and this read.
        if (ip == null) return;

        long timeoutMinutes = plugin.getConfig()
                .getLong("network-sessions.fallback-timeout-minutes", 60L);

        // Redis rewrites the key to reset its TTL. Memory mode keeps the stored entry and only
        // restarts the timer.
        if (redisMode) {
            store.put(uuid, ip, timeoutMinutes * 60L);
        } else {
            cancelMemoryExpiry(uuid);
            scheduleMemoryExpiry(uuid, timeoutMinutes);
        }

        plugin.getLogger().fine("[NetworkSession] Session refreshed for " + uuid);
    }

    public void shutdown() {
        // Pending timers are cancelled and dropped first, then the scheduler thread is stopped,
        // and only then is the store released.
        expiryTasks.values().forEach(f -> f.cancel(false));
        expiryTasks.clear();
        scheduler.shutdownNow();
        store.shutdown();
        plugin.getLogger().info("[NetworkSession] All sessions cleared and resources released.");
    }

    public int getActiveSessionCount() {
        return store.size();
    }


    private void scheduleMemoryExpiry(UUID uuid, long timeoutMinutes) {
        // Runs on the scheduler thread and removes both the session and this player's own
        // bookkeeping entry.
        ScheduledFuture<?> future = scheduler.schedule(() -> {
            store.remove(uuid);
            expiryTasks.remove(uuid);
            plugin.getLogger().fine("[NetworkSession] Session expired (timeout) for " + uuid);
        }, timeoutMinutes, TimeUnit.MINUTES);
        expiryTasks.put(uuid, future);
    }

    private void cancelMemoryExpiry(UUID uuid) {
        ScheduledFuture<?> future = expiryTasks.remove(uuid);
        if (future != null) future.cancel(false);
    }

    private boolean isNetworkSessionsEnabled() {
        // Defaults to enabled when the key is absent. Only markAuthenticated checks it; lookups,
        // refresh and invalidation work regardless.
        return plugin.getConfig().getBoolean("network-sessions.enabled", true);
    }
}
