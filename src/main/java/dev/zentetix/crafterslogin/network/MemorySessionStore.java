/*
 * Keeps network sessions in a concurrent map from player UUID to login IP, so several threads can
 * use it at once, but nothing outlives the process.
 */
package dev.zentetix.crafterslogin.network;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class MemorySessionStore implements SessionStore {

    private final ConcurrentHashMap<UUID, String> sessions = new ConcurrentHashMap<>();

    /**
     * The TTL argument is ignored here. In memory mode, NetworkSessionManager schedules each
     * removal itself.
     */
    @Override
    public void put(UUID uuid, String ip, long ttlSeconds) {
        sessions.put(uuid, ip);
    }

    @Override
    public String get(UUID uuid) {
        return sessions.get(uuid);
    }

    @Override
    public void remove(UUID uuid) {
        sessions.remove(uuid);
    }

    @Override
    public boolean contains(UUID uuid) {
        return sessions.containsKey(uuid);
    }

    @Override
    public int size() {
        return sessions.size();
    }

    @Override
    public void shutdown() {
        sessions.clear();
    }
}
