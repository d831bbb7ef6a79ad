/*
 * Defines per-player session storage from UUID to IP address, with an optional TTL on writes,
 * counting and shutdown.
 */
package dev.zentetix.crafterslogin.network;

import java.util.UUID;

public interface SessionStore {

    void put(UUID uuid, String ip, long ttlSeconds);

    String get(UUID uuid);

    void remove(UUID uuid);

    boolean contains(UUID uuid);

    int size();

    void shutdown();
}
