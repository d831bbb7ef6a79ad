/*
 * Checks how the server side picks its proxy mode and what it does with plugin messages that
 * arrive on a player's connection. The mode comes from proxy.mode in the config, or in AUTO from
 * the server's own settings files; the tests write those files into the working folder and delete
 * them after each test. Payloads are built here the way the proxy side writes them: writeUTF
 * fields for premium-auth and the verify commands, plain UTF-8 text for AUTH_STATUS, and a signed
 * Velocity forwarding blob. Results are read from SESSION_VERIFY and kick lines, from whether a
 * move goes through and from the plug-in's network bridge.
 */
package dev.zentetix.crafterslogin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.server.StandInPlayer;

/**
 * The server plug-in behind a proxy. The proxy mode from config.yml or, in AUTO, from the
 * server's paper-global.yml / spigot.yml; the channels it opens; AUTH_STATUS, premium-auth,
 * proxy-present and pong from the proxy plug-in; Velocity modern forwarding (HMAC).
 */
class NetworkModesTest extends PluginTest {

  /** The server reads its proxy settings from its working folder, as a real server does. */
  private static final Path PAPER_GLOBAL = Path.of("config", "paper-global.yml");
  /**
   * spigot.yml sits in the working folder itself, while paper-global.yml sits under config, which
   * is why only the latter needs a directory created and removed.
   */
  private static final Path SPIGOT = Path.of("spigot.yml");
  /**
   * paperVelocity writes this secret into paper-global.yml and forwarding signs with it; a payload
   * signed with any other key has to be refused.
   */
  private static final String SECRET = "network-secret-0123456789";

  /**
   * Runs after each test so that one test's settings file cannot turn another test's AUTO mode
   * into BUNGEE or VELOCITY; the config directory is removed only when it is empty.
   */
  @AfterEach
  void removeServerSettings() throws IOException {
    Files.deleteIfExists(PAPER_GLOBAL);
    Files.deleteIfExists(SPIGOT);
    try {
      Files.deleteIfExists(PAPER_GLOBAL.getParent());
    } catch (DirectoryNotEmptyException e) {
      // not only ours
    }
  }

  /** The fields written with writeUTF, as the proxy plug-in writes them. */
  static byte[] utf(String... fields) {
    // Each writeUTF field is a two-byte length followed by the modified UTF-8 bytes, so the reader
    // has to read the same fields in the same order. A ByteArrayOutputStream does not fail on
    // write, so the checked exception is only wrapped.
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (DataOutputStream out = new DataOutputStream(bytes)) {
      for (String field : fields) {
        out.writeUTF(field);
      }
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
    return bytes.toByteArray();
  }

  /**
   * In the signing test the file is written with enabled false and the mode is set in the config,
   * so there the file supplies the secret and the config chooses the mode.
   */
  private static void paperVelocity(boolean enabled) throws IOException {
    Files.createDirectories(PAPER_GLOBAL.getParent());
    Files.writeString(PAPER_GLOBAL, "proxies:\n  velocity:\n    enabled: " + enabled
        + "\n    online-mode: true\n    secret: '" + SECRET + "'\n");
  }

  /** Velocity's forwarding payload: HMAC-SHA256 of the rest, then version 1, address, UUID, name. */
  private static byte[] forwarding(String secret, UUID uuid, String name) throws Exception {
    // The signed part holds version byte 1, the forwarded address, the UUID as two longs and the
    // name, followed by a final zero byte.
    ByteArrayOutputStream data = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(data);
    out.writeByte(1);
    writeString(out, "10.9.0.1");
    out.writeLong(uuid.getMostSignificantBits());
    out.writeLong(uuid.getLeastSignificantBits());
    writeString(out, name);
    out.writeByte(0);
    // The 32-byte HMAC-SHA256 of exactly those bytes goes in front. The receiver computes it again
    // with its own secret, so any other key yields a prefix that does not match.
    Mac mac = Mac.getInstance("HmacSHA256");
    mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
    ByteArrayOutputStream all = new ByteArrayOutputStream();
    all.write(mac.doFinal(data.toByteArray()));
    all.write(data.toByteArray());
    return all.toByteArray();
  }

  /**
   * The length goes in one byte before the UTF-8 bytes; the address and names written here are all
   * short enough for that.
   */
  private static void writeString(DataOutputStream out, String s) throws IOException {
    byte[] b = s.getBytes(StandardCharsets.UTF_8);
    out.writeByte(b.length);
    out.write(b);
  }

  /**
   * awaitLine returns null when no matching line arrives within its wait, so this helper and the
   * next one turn that into yes or no.
   */
  private boolean sentVerify(String name) {
    return server.awaitLine(name, "SESSION_VERIFY", 3) != null;
  }

  private boolean kicked(String name) {
    return server.awaitLine(name, "KICK", 3) != null;
  }

  /**
   * The kick line itself, or null, is used as the failure message, so a kick for another reason
   * shows what it said.
   */
  private void assertRefused(String name) {
    String kick = server.awaitLine(name, "KICK", 3);
    assertTrue(kick != null && kick.contains("Invalid proxy forwarding data"), String.valueOf(kick));
  }

  @Test
  void modeComesFromConfigElseFromServerSettings() throws Exception {
    // Without proxy settings AUTO acts standalone: no SESSION_VERIFY is sent, and a player-info
    // message of 40 zero bytes is ignored.
    start(Map.of());
    StandInPlayer none = server.join("NoProxy", "10.9.0.1");
    assertFalse(sentVerify("NoProxy"), "AUTO without proxy settings is standalone: no proxy channels");
    server.pluginMessage(none, "velocity:player-info", new byte[40]);
    assertFalse(kicked("NoProxy"));
    server.stop();

    // spigot.yml with bungeecord set to true makes AUTO choose BUNGEE: SESSION_VERIFY with the
    // player's UUID goes out on the BungeeCord channel, and player-info is not checked.
    Files.writeString(SPIGOT, "settings:\n  bungeecord: true\n");
    start(Map.of());
    StandInPlayer bungee = server.join("Bungee", "10.9.0.1");
    assertNotNull(server.awaitLine("Bungee", "PLUGIN-MESSAGE BungeeCord [SESSION_VERIFY, "
        + bungee.getUniqueId() + "]", 3));
    server.pluginMessage(bungee, "velocity:player-info", new byte[40]);
    assertFalse(kicked("Bungee"), "no forwarding check in BUNGEE mode");
    server.stop();

    // paper-global.yml with Velocity enabled makes AUTO choose VELOCITY, where the same 40 zero
    // bytes fail the signature check and the player is kicked.
    paperVelocity(true);
    start(Map.of());
    StandInPlayer velocity = server.join("Velo", "10.9.0.1");
    assertTrue(sentVerify("Velo"));
    server.pluginMessage(velocity, "velocity:player-info", new byte[40]);
    assertTrue(kicked("Velo"), "paper-global.yml turns AUTO into VELOCITY");
    server.stop();

    // paper-global.yml from the step above is still present, because files are only deleted after
    // the test, and yet the configured bungee mode decides.
    start(Map.of("proxy.mode", "bungee"));
    StandInPlayer configured = server.join("Conf", "10.9.0.1");
    assertTrue(sentVerify("Conf"), "config.yml wins over the server's settings");
    server.pluginMessage(configured, "velocity:player-info", new byte[40]);
    assertFalse(kicked("Conf"));
  }

  @Test
  void velocityForwardingNeedsTheSecretsSignature() throws Exception {
    paperVelocity(false);
    start(Map.of("proxy.mode", "VELOCITY"));
    StandInPlayer good = server.join("Signed", "10.9.0.1");
    server.pluginMessage(good, "velocity:player-info", forwarding(SECRET, good.getUniqueId(), "Signed"));
    assertFalse(kicked("Signed"), "a correct signature is accepted");
    assertTrue(plugin().getNetworkBridge().hasProxyConfirmation(good.getUniqueId()));

    StandInPlayer forged = server.join("Forged", "10.9.0.2");
    server.pluginMessage(forged, "velocity:player-info", forwarding("wrong-secret", forged.getUniqueId(), "Forged"));
    assertRefused("Forged");

    StandInPlayer other = server.join("Other", "10.9.0.3");
    // Data correctly signed but naming another player's UUID is refused on this connection, so the
    // forwarded UUID has to be the connection's own.
    server.pluginMessage(other, "velocity:player-info", forwarding(SECRET, good.getUniqueId(), "Signed"));
    assertRefused("Other");

    StandInPlayer shortOne = server.join("Short", "10.9.0.4");
    // Eight bytes are too few even for the 32-byte signature, and such a message leads to the same
    // refusal.
    server.pluginMessage(shortOne, "velocity:player-info", new byte[8]);
    assertRefused("Short");
  }

  @Test
  void proxyPluginMessagesLogInAndVerify() throws Exception {
    start(Map.of("proxy.mode", "VELOCITY"));
    StandInPlayer premium = server.join("PremiumGuy", "10.9.0.1");
    // Each message counts for the player whose connection it comes on, not for another UUID.
    UUID someone = UUID.randomUUID();
    server.pluginMessage(premium, "crafterslogin:premium", utf("premium-auth", someone.toString()));
    server.pluginMessage(premium, "crafterslogin:premium", ("AUTH_STATUS:" + someone + ":true").getBytes(StandardCharsets.UTF_8));
    server.pluginMessage(premium, "crafterslogin:verify", utf("proxy-present", someone.toString(), "Someone"));
    assertFalse(plugin().isPremiumAuthenticated(someone));
    assertFalse(plugin().isAuthenticated(someone));
    assertFalse(plugin().getNetworkBridge().isProxyPluginVerified(someone));
    // Only premium-auth carrying the connection's own UUID logs him in; the wait of 40 leaves time
    // for the auto-login to finish.
    server.pluginMessage(premium, "crafterslogin:premium", utf("premium-auth", premium.getUniqueId().toString()));
    assertNotNull(server.awaitLine("PremiumGuy", "You have been logged in automatically", 40));

    StandInPlayer status = server.join("StatusGuy", "10.9.0.2");
    String uuid = status.getUniqueId().toString();
    // Ten ticks let the join finish, so the blocked move shows he is held as an unauthenticated
    // player.
    server.tick(10);
    assertFalse(server.move(status, 5, 64, 5));
    // AUTH_STATUS is plain text in the form prefix:uuid:boolean rather than writeUTF fields; false
    // leaves the player as he is, and true logs him in.
    server.pluginMessage(status, "crafterslogin:premium", ("AUTH_STATUS:" + uuid + ":false").getBytes(StandardCharsets.UTF_8));
    assertFalse(server.move(status, 5, 64, 5), "AUTH_STATUS false leaves him logged out");
    server.pluginMessage(status, "crafterslogin:premium", ("AUTH_STATUS:" + uuid + ":true").getBytes(StandardCharsets.UTF_8));
    assertTrue(server.move(status, 5, 64, 5), "AUTH_STATUS true logs him in");

    // As he connects, before the deferred join step: he stays logged in and visible.
    StandInPlayer early = server.join("EarlyGuy", "10.9.0.5");
    server.pluginMessage(early, "crafterslogin:premium", ("AUTH_STATUS:" + early.getUniqueId() + ":true").getBytes(StandardCharsets.UTF_8));
    server.tick(20);
    assertFalse(plugin().getSpawnManager().isIsolated(early), "isolated again by the join step");
    // No register prompt within one wait shows that the deferred join step did not treat him as
    // logged out.
    assertNull(server.awaitLine("EarlyGuy", "/register", 1));

    StandInPlayer verified = server.join("Verified", "10.9.0.3");
    // A connection counts as having the proxy plug-in only once a message arrives, and both
    // proxy-present and pong with the connection's own UUID set it.
    assertFalse(plugin().getNetworkBridge().isProxyPluginVerified(verified.getUniqueId()));
    server.pluginMessage(verified, "crafterslogin:verify",
        utf("proxy-present", verified.getUniqueId().toString(), "Verified"));
    assertTrue(plugin().getNetworkBridge().isProxyPluginVerified(verified.getUniqueId()));
    StandInPlayer ponged = server.join("Ponged", "10.9.0.4");
    server.pluginMessage(ponged, "crafterslogin:verify", utf("pong", ponged.getUniqueId().toString(), "Ponged"));
    assertTrue(plugin().getNetworkBridge().isProxyPluginVerified(ponged.getUniqueId()));
  }

  @Test
  void malformedProxyMessagesAreIgnored() throws Exception {
    // In BUNGEE mode premium-auth is not acted on even with the right UUID. The other messages
    // cover a bad UUID, missing fields, an unknown command, an empty payload, AUTH_STATUS without
    // its flag or with a non-UUID, a different prefix and an unknown verify command.
    start(Map.of("proxy.mode", "BUNGEE"));
    StandInPlayer alice = server.join("Alice", "10.9.0.1");
    String uuid = alice.getUniqueId().toString();
    server.pluginMessage(alice, "crafterslogin:premium", utf("premium-auth", uuid)); // no Velocity proxy plug-in here
    server.pluginMessage(alice, "crafterslogin:premium", utf("premium-auth", "not-a-uuid"));
    server.pluginMessage(alice, "crafterslogin:premium", utf("premium-auth"));
    server.pluginMessage(alice, "crafterslogin:premium", utf("proxy-detected"));
    server.pluginMessage(alice, "crafterslogin:premium", new byte[0]);
    server.pluginMessage(alice, "crafterslogin:premium", ("AUTH_STATUS:" + uuid).getBytes(StandardCharsets.UTF_8));
    server.pluginMessage(alice, "crafterslogin:premium", "AUTH_STATUS:nobody:true".getBytes(StandardCharsets.UTF_8));
    server.pluginMessage(alice, "crafterslogin:premium", ("AUTH_STATE:" + uuid + ":true").getBytes(StandardCharsets.UTF_8));
    server.pluginMessage(alice, "crafterslogin:verify", utf("proxy-present", "not-a-uuid", "Alice"));
    server.pluginMessage(alice, "crafterslogin:verify", utf("hello", uuid, "Alice"));
    // None of these logged her in, verified her or kicked her: the register prompt still arrives
    // and movement stays blocked.
    assertNotNull(server.awaitLine("Alice", "/register", 40));
    assertNull(server.awaitLine("Alice", "logged in automatically", 1));
    assertFalse(server.move(alice, 5, 64, 5));
    assertFalse(plugin().getNetworkBridge().isProxyPluginVerified(alice.getUniqueId()));
    assertNull(server.awaitLine("Alice", "KICK", 1));
    server.pluginMessage(alice, "crafterslogin:premium", ("AUTH_STATUS:" + uuid + ":true").getBytes(StandardCharsets.UTF_8));
    assertTrue(server.move(alice, 5, 64, 5), "a good AUTH_STATUS still works after the bad ones");
  }
}
