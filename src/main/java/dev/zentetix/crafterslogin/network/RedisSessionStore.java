/*
 * Stores network sessions in Redis as string keys of the form "crafterslogin:session:<uuid>", each
 * holding the login IP with an optional expiry. The constructor builds a JedisPool from the
 * network-sessions.redis settings. Each operation borrows a connection in try-with-resources,
 * which hands it back to the pool, and selects the configured database before any command. Redis
 * errors are logged and swallowed, so callers get null, false or 0 instead of an exception.
 */
package dev.zentetix.crafterslogin.network;

import dev.zentetix.crafterslogin.CraftersLogin;
import dev.zentetix.crafterslogin.libs.jedis.Jedis;
import dev.zentetix.crafterslogin.libs.jedis.JedisPool;
import dev.zentetix.crafterslogin.libs.jedis.JedisPoolConfig;
import dev.zentetix.crafterslogin.libs.jedis.params.ScanParams;
import dev.zentetix.crafterslogin.libs.jedis.resps.ScanResult;

import java.util.UUID;
import java.util.logging.Level;

public class RedisSessionStore implements SessionStore {

    private static final String KEY_PREFIX = "crafterslogin:session:";

    private final CraftersLogin plugin;
    private final JedisPool pool;
    /**
     * Kept because pooled connections are switched to this database on every call.
     */
    private final int database;

    public RedisSessionStore(CraftersLogin plugin) {
        this.plugin = plugin;

        String host     = plugin.getConfig().getString("network-sessions.redis.host", "127.0.0.1");
        int port        = plugin.getConfig().getInt("network-sessions.redis.port", 6379);
        String pass     = plugin.getConfig().getString("network-sessions.redis.password", "");
        this.database   = plugin.getConfig().getInt("network-sessions.redis.database", 0);

        JedisPoolConfig poolConfig = new JedisPoolConfig();
        // Allows at most 8 connections, keeps up to 4 idle and at least 1 ready. Connections are
        // validated when borrowed and while idle, so broken ones are replaced.
        poolConfig.setMaxTotal(8);
        poolConfig.setMaxIdle(4);
        poolConfig.setMinIdle(1);
        poolConfig.setTestOnBorrow(true);
        poolConfig.setTestWhileIdle(true);

        // A null or empty password builds a pool without authentication. That constructor takes no
        // database, which the select in each operation covers. The 3000 is the timeout in
        // milliseconds.
        if (pass != null && !pass.isEmpty()) {
            this.pool = new JedisPool(poolConfig, host, port, 3000, pass, database);
        } else {
            this.pool = new JedisPool(poolConfig, host, port, 3000);
        }

        plugin.getLogger().info("[Redis] Connected to " + host + ":" + port + " (db " + database + ")");
    }

    @Override
    public void put(UUID uuid, String ip, long ttlSeconds) {
        String key = KEY_PREFIX + uuid;
        try (Jedis jedis = pool.getResource()) {
            jedis.select(database);
            // A positive TTL uses SETEX; for example, 3600 makes the key expire an hour later.
            // Zero or negative, such as the memory-mode -1, stores the key with no expiry.
            if (ttlSeconds > 0) {
                jedis.setex(key, ttlSeconds, ip);
            } else {
                jedis.set(key, ip);
            }
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, "[Redis] Failed to PUT session for " + uuid, e);
        }
    }

    @Override
    public String get(UUID uuid) {
        try (Jedis jedis = pool.getResource()) {
            jedis.select(database);
            // Returns null for a missing or expired key as well as on error.
            return jedis.get(KEY_PREFIX + uuid);
        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING, "[Redis] Failed to GET session for " + uuid, e);
            return null;
        }
    }

    @Override
    public void remove(UUID uuid) {
        try (Jedis jedis = pool.getResource()) {
            jedis.select(database);
            jedis.del(KEY_PREFIX + uuid);
        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING, "[Redis] Failed to DEL session for " + uuid, e);
        }
    }

    @Override
    public boolean contains(UUID uuid) {
        try (Jedis jedis = pool.getResource()) {
            jedis.select(database);
            return jedis.exists(KEY_PREFIX + uuid);
        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING, "[Redis] Failed to EXISTS check for " + uuid, e);
            // An error reads as no session, so the caller treats the player as not authenticated.
            return false;
        }
    }

    @Override
    public int size() {
        try (Jedis jedis = pool.getResource()) {
            jedis.select(database);
            // Iterates the session keys with SCAN in batches of 100.
            int count = 0;
            String cursor = "0";
            do {
                // The prefix pattern keeps unrelated keys in the same database out of the count,
                // and the loop stops when Redis hands back cursor "0".
                ScanParams scanParams = new ScanParams().match(KEY_PREFIX + "*").count(100);
                ScanResult<String> result = jedis.scan(cursor, scanParams);
                // Adds the number of matching keys in this batch, which may be zero even when the
                // cursor has not finished.
                count += result.getResult().size();
                cursor = result.getCursor();
            } while (!cursor.equals("0"));
            return count;
        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING, "[Redis] Failed to count sessions", e);
            return 0;
        }
    }

    @Override
    public void shutdown() {
        // Closing errors are logged, not rethrown, so NetworkSessionManager.shutdown still
        // completes.
        try {
            pool.close();
            plugin.getLogger().info("[Redis] Connection pool closed.");
        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING, "[Redis] Error closing pool", e);
        }
    }
}
