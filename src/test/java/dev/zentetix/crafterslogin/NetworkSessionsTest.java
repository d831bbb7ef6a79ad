/*
 * Runs the server plug-in in proxy mode and drives its network-session messages through plug-in
 * messages that the test server delivers and records per player. Each test starts a server with
 * config keys, registers a player so he is logged in, quits and rejoins him, then lets the proxy
 * answer with SESSION_VALID through sessionValid and checks with restored whether the login came
 * back. The assertions read the player's received lines, so sessionValid clears them first and a
 * restore message from an earlier step cannot count. The Redis test also reads the stored key and
 * its time to live directly, stopping and starting the server again on the same config.
 */
package dev.zentetix.crafterslogin;

import static dev.zentetix.crafterslogin.NetworkModesTest.utf;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.zentetix.crafterslogin.libs.jedis.Jedis;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import standin.server.StandInPlayer;

/**
 * Network sessions behind a proxy. AUTH_STATE sent on login, SESSION_VERIFY on join,
 * SESSION_VALID restoring the login, SESSION_CLEAR both ways, the session's expiry, and the Redis
 * store, whose sessions outlive a restart of the server.
 */
class NetworkSessionsTest extends PluginTest {

  /**
   * Database index that the Redis test selects and flushes, and that the plug-in is given through
   * network-sessions.redis.database, so both sides look at the same keys.
   */
  private static final int REDIS_DB = 4;

  /**
   * Text the player gets when a SESSION_VALID restores his login; restored waits for a line
   * containing it.
   */
  private static final String RESTORED = "Your network session was restored";

  /**
   * The proxy answers the SESSION_VERIFY of a player: his session is valid for that address. What
   * he received before is forgotten.
   */
  private void sessionValid(StandInPlayer player, String uuid, String ip) {
    // Clearing first means restored can only match a message caused by this SESSION_VALID, not one
    // left from an earlier restore.
    server.clearReceived(player.getName());
    server.pluginMessage(player, "crafterslogin:auth_state", utf("SESSION_VALID", uuid, ip));
  }

  private boolean restored(StandInPlayer player) {
    // A short wait of 4 (expect uses 200); null means the line never came, which the negative
    // assertions rely on.
    return server.awaitLine(player.getName(), RESTORED, 4) != null;
  }

  @Test
  void sessionsAreSharedThroughTheProxy() throws Exception {
    start(Map.of("proxy.mode", "BUNGEE"));
    StandInPlayer fred = registered("Fred", "10.8.0.1", "Secret#Pass1");
    String uuid = fred.getUniqueId().toString();
    // A logged-in player is announced with AUTH_STATE, his UUID and his address; the loop checks
    // it went out on all four channels, both crafterslogin ones and both BungeeCord names.
    String authState = "[AUTH_STATE, " + uuid + ", 10.8.0.1]";
    for (String channel : List.of("crafterslogin:auth_state", "crafterslogin:main", "BungeeCord", "bungeecord:main")) {
      assertNotNull(server.awaitLine("Fred", "PLUGIN-MESSAGE " + channel + " " + authState, 5), channel);
    }
    console("cl forcelogout Fred", "logged out"); // only the proxy's session is left
    server.quit(fred);
    // Quitting sends SESSION_CLEAR with his UUID on crafterslogin:auth_state, and the wait of 1
    // requires it to come at once.
    assertNotNull(server.awaitLine("Fred", "PLUGIN-MESSAGE crafterslogin:auth_state [SESSION_CLEAR, " + uuid + "]", 1));

    fred = server.join("Fred", "10.8.0.1");
    // On the rejoin the plug-in asks the proxy with SESSION_VERIFY, and until an answer comes he
    // is held, so the move is refused.
    assertNotNull(server.awaitLine("Fred", "PLUGIN-MESSAGE crafterslogin:main [SESSION_VERIFY, " + uuid + "]", 1));
    assertFalse(server.move(fred, 3, 64, 3));
    sessionValid(fred, uuid, "10.8.0.1");
    // SESSION_VALID with his UUID and original address logs him back in, so the same move now
    // succeeds and he is no longer isolated.
    assertTrue(restored(fred));
    assertTrue(server.move(fred, 3, 64, 3));
    assertFalse(plugin().getSpawnManager().isIsolated(fred), "still hidden after the restore");

    StandInPlayer moved = registered("Gina", "10.8.0.2", "Secret#Pass2");
    server.quit(moved);
    StandInPlayer gina = server.join("Gina", "10.8.0.3");
    sessionValid(gina, gina.getUniqueId().toString(), "10.8.0.3");
    assertFalse(restored(gina), "the session was opened from another address");
    // The message arrives through Gina's connection but names Fred's UUID and address; it must not
    // log in the player it arrived through.
    sessionValid(gina, uuid, "10.8.0.1");
    assertFalse(restored(gina), "a SESSION_VALID for Fred does not log Gina in");

    server.quit(fred);
    fred = server.join("Fred", "10.8.0.1");
    // SESSION_CLEAR from the proxy on the BungeeCord channel drops his session, so the following
    // SESSION_VALID finds nothing to restore and movement stays blocked.
    server.pluginMessage(fred, "BungeeCord", utf("SESSION_CLEAR", uuid));
    sessionValid(fred, uuid, "10.8.0.1");
    assertFalse(restored(fred), "SESSION_CLEAR from the proxy ends the session");
    assertFalse(server.move(fred, 4, 64, 4));
  }

  @Test
  void malformedSessionMessagesAreIgnored() throws Exception {
    start(Map.of("proxy.mode", "VELOCITY"));
    StandInPlayer hank = registered("Hank", "10.8.0.4", "Secret#Pass3");
    String uuid = hank.getUniqueId().toString();
    server.quit(hank);
    hank = server.join("Hank", "10.8.0.4");
    // Under VELOCITY mode each message below is malformed or unexpected: a UUID that does not
    // parse, a missing address, a bad UUID to clear, an AUTH_STATE coming from the proxy, and a
    // one-byte payload; none may restore or kick him.
    server.pluginMessage(hank, "crafterslogin:main", utf("SESSION_VALID", "not-a-uuid", "10.8.0.4"));
    server.pluginMessage(hank, "crafterslogin:main", utf("SESSION_VALID", uuid));
    server.pluginMessage(hank, "crafterslogin:main", utf("SESSION_CLEAR", "not-a-uuid"));
    server.pluginMessage(hank, "crafterslogin:main", utf("AUTH_STATE", uuid, "10.8.0.4"));
    server.pluginMessage(hank, "crafterslogin:main", new byte[] {1});
    assertFalse(restored(hank));
    // No KICK within a wait of 1 shows the bad payloads did not end his connection.
    assertNull(server.awaitLine("Hank", "KICK", 1));
    // The well-formed answer still works afterwards, so the bad messages neither cleared nor
    // altered the session.
    sessionValid(hank, uuid, "10.8.0.4");
    assertTrue(restored(hank), "the session survived the bad messages");
  }

  @Test
  void settingsTurnTheSessionMessagesOff() throws Exception {
    // With network sessions and remembering during the proxy connection both off, nothing is sent
    // on login, quit or join and nothing is kept to restore.
    start(Map.of("proxy.mode", "BUNGEE", "network-sessions.enabled", false,
        "network-sessions.remember-during-proxy-connection", false));
    StandInPlayer kim = registered("Kim", "10.8.0.7", "Secret#Pass6");
    server.quit(kim);
    kim = server.join("Kim", "10.8.0.7");
    // Two ticks give any scheduled plug-in message a chance to go out before the received lines
    // are checked for none.
    server.tick(2);
    assertTrue(server.received("Kim").stream().noneMatch(l -> l.contains("PLUGIN-MESSAGE")),
        "no AUTH_STATE, SESSION_CLEAR or SESSION_VERIFY");
    sessionValid(kim, kim.getUniqueId().toString(), "10.8.0.7");
    assertFalse(restored(kim), "no session was kept");
  }

  @Test
  void sessionKeptThroughTheQuitIsForItsAddressOnly() throws Exception {
    start(Map.of("proxy.mode", "BUNGEE", "network-sessions.clear-session-on-proxy-quit", false));
    StandInPlayer lee = registered("Lee", "10.8.1.1", "Secret#Pass7");
    String uuid = lee.getUniqueId().toString();
    server.quit(lee);
    lee = server.join("Lee", "10.8.1.9");
    sessionValid(lee, uuid, "10.8.1.9");
    assertFalse(restored(lee), "session.same-ip-only");
    server.quit(lee);
    lee = server.join("Lee", "10.8.1.1");
    sessionValid(lee, uuid, "10.8.1.1");
    assertTrue(restored(lee));
  }

  @Test
  void memorySessionExpiresAfterItsTimeout() throws Exception {
    // A fallback timeout of 0 minutes lets the in-memory session expire at once, so even the right
    // UUID and address restore nothing.
    start(Map.of("proxy.mode", "BUNGEE", "network-sessions.fallback-timeout-minutes", 0));
    StandInPlayer ivy = registered("Ivy", "10.8.0.5", "Secret#Pass4");
    server.quit(ivy);
    ivy = server.join("Ivy", "10.8.0.5");
    sessionValid(ivy, ivy.getUniqueId().toString(), "10.8.0.5");
    assertFalse(restored(ivy));
  }

  @Test
  void redisSessionsOutliveARestart() throws Exception {
    // Connects to a Redis server on the local default port directly, to read what the plug-in
    // stored.
    try (Jedis jedis = new Jedis("127.0.0.1", 6379)) {
      jedis.select(REDIS_DB);
      // Flushing the test database first means the key checked below can only come from this run.
      jedis.flushDB();
      Map<String, Object> config = Map.of("proxy.mode", "BUNGEE", "network-sessions.storage", "REDIS",
          "network-sessions.redis.database", REDIS_DB, "network-sessions.fallback-timeout-minutes", 2);
      start(config);
      StandInPlayer jack = registered("Jack", "10.8.0.6", "Secret#Pass5");
      // Each session is stored under this prefix plus the player's UUID, with his login address as
      // the value.
      String key = "crafterslogin:session:" + jack.getUniqueId();
      // Two ticks give the plug-in time to write the key before it is read.
      server.tick(2);
      assertEquals("10.8.0.6", jedis.get(key));
      long ttl = jedis.ttl(key);
      // A 2-minute fallback timeout is 120 s; the TTL must be at most that and above 60, leaving
      // room for the time passed since the write.
      assertTrue(ttl > 60 && ttl <= 120, "expires after the fallback timeout: " + ttl);
      // The Redis key stays in place across this stop and the second start, which the restore
      // below depends on.
      server.stop();

      start(config);
      jack = server.join("Jack", "10.8.0.6");
      sessionValid(jack, jack.getUniqueId().toString(), "10.8.0.6");
      assertTrue(restored(jack));
      // A SESSION_CLEAR from the proxy deletes the Redis key as well.
      server.pluginMessage(jack, "crafterslogin:auth_state", utf("SESSION_CLEAR", jack.getUniqueId().toString()));
      assertFalse(jedis.exists(key));
    }
  }
}
