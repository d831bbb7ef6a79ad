/*
 * Tests two-factor authentication end to end. A helper computes real TOTP codes from the secret
 * the plug-in shows, so each code can be right, wrong, or from another time window. One test runs
 * the setup (start, then confirm) and a later login, where the password alone does not
 * authenticate until a current code is verified. The other sets secrets directly in the database
 * and covers removal requests. An admin is told about pending requests on joining and when a new
 * one arrives, and can approve, force-remove or reset.
 */
package dev.zentetix.crafterslogin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.server.StandInPlayer;

/**
 * /2fa start, confirm and verify with real TOTP codes (RFC 6238) computed here from the
 * secret the plug-in shows; requestremove and the admin approve, force-remove and reset; and the
 * pending removals shown to an admin who joins.
 */
class SecurityTwoFactorTest extends SecurityTestBase {

  @BeforeAll
  static void web() throws Exception {
    startWeb();
  }

  /** The RFC 6238 code of the base32 secret, steps 30-second periods from now. */
  static String totp(String base32, int steps) throws Exception {
    // The counter counts 30-second periods since the epoch, shifted by steps. For example, at
    // 65,000 ms with steps -1, the counter is 2 - 1 = 1.
    long counter = System.currentTimeMillis() / 30000 + steps;
    Mac mac = Mac.getInstance("HmacSHA1");
    mac.init(new SecretKeySpec(base32(base32), "HmacSHA1"));
    // The counter is hashed as 8 big-endian bytes, the ByteBuffer default. The SHA-1 result is 20
    // bytes long.
    byte[] h = mac.doFinal(ByteBuffer.allocate(8).putLong(counter).array());
    // The low 4 bits of the last byte give an offset from 0 to 15, so reading up to o + 3 (at most
    // 18) stays inside the 20 bytes.
    int o = h[h.length - 1] & 0xf;
    // The top bit is masked, giving a non-negative 31-bit number built from four bytes taken in
    // order.
    int bin = ((h[o] & 0x7f) << 24) | ((h[o + 1] & 0xff) << 16) | ((h[o + 2] & 0xff) << 8) | (h[o + 3] & 0xff);
    // Keeps the last six digits and pads them with zeros. For example, 1234567 gives "234567" and
    // 42 gives "000042".
    return String.format("%06d", bin % 1_000_000);
  }

  private static byte[] base32(String s) {
    String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
    // Each character carries 5 bits and the size rounds down, so 16 characters make 10 bytes.
    // Leftover bits are dropped.
    ByteBuffer out = ByteBuffer.allocate(s.length() * 5 / 8);
    int buffer = 0;
    int bits = 0;
    for (char c : s.toUpperCase().toCharArray()) {
      // Only secrets matched by [A-Z2-7]+, or the fixed one below, are passed in, so every
      // character is found in the alphabet.
      buffer = (buffer << 5) | alphabet.indexOf(c);
      bits += 5;
      if (bits >= 8) {
        // Only bits - 8 to bits - 1 matter once cast to a byte. The int's high bits may overflow
        // as it shifts, but that does no harm, since bits never exceeds 12.
        out.put((byte) (buffer >> (bits - 8)));
        bits -= 8;
      }
    }
    return out.array();
  }

  /** A code that is neither the current one nor one of its neighbours. */
  static String wrong(String secret) throws Exception {
    int code = Integer.parseInt(totp(secret, 0));
    for (int i = 1; ; i++) {
      // Adding multiples of 7919 modulo 1,000,000 never lands back on the current code for small
      // i. The check also skips the previous and next periods' codes, so the test holds even if
      // the plug-in accepts a code one period early or late.
      String c = String.format("%06d", (code + i * 7919) % 1_000_000);
      if (!c.equals(totp(secret, -1)) && !c.equals(totp(secret, 1))) {
        return c;
      }
    }
  }

  @Test
  void setupThenLoginNeedsTheCurrentCode() throws Exception {
    start(Map.of());
    server.setPermission("Alice", "crafterslogin.2fa", true);
    StandInPlayer alice = registered("Alice", "203.0.113.61", PW);

    run(alice, "2fa confirm 123456", "You have not started a setup");
    // The reply carries the QR link with the otpauth address URL-encoded inside it, so it is
    // decoded before the secret is matched.
    String url = run(alice, "2fa start", "https://quickchart.io/qr?text=");
    Matcher m = Pattern.compile("secret=([A-Z2-7]+)").matcher(URLDecoder.decode(url, StandardCharsets.UTF_8));
    assertTrue(m.find(), url);
    String secret = m.group(1);
    assertTrue(URLDecoder.decode(url, StandardCharsets.UTF_8).contains("otpauth://totp/CraftersLoginServer:Alice"), url);

    run(alice, "2fa confirm " + wrong(secret), "Invalid code");
    // A code ten periods old (five minutes) is refused.
    run(alice, "2fa confirm " + totp(secret, -10), "Invalid code");
    run(alice, "2fa confirm abc", "Invalid code");
    // Failed confirms store nothing. The secret reaches the account only on a successful confirm.
    assertNull(account("Alice").getTotpSecret());
    run(alice, "2fa confirm " + totp(secret, 0), "Two-factor authentication is now on");
    assertEquals(secret, account("Alice").getTotpSecret());
    run(alice, "2fa start", "already set up");

    server.quit(alice);
    alice = joinPrompted("Alice", "203.0.113.65", "Welcome back");
    // Verifying is refused before the password is given.
    run(alice, "2fa verify " + totp(secret, 0), "You must log in first");
    run(alice, "login " + PW, "Enter the code from your authenticator app");
    // After the password, the player is held with the code pending and is not yet authenticated.
    assertFalse(plugin().isAuthenticated(alice.getUniqueId()));
    assertFalse(server.move(alice, 5, 64, 5), "held back while the code is pending");
    run(alice, "2fa verify " + wrong(secret), "Invalid code");
    run(alice, "2fa verify " + totp(secret, -10), "Invalid code");
    assertFalse(plugin().isAuthenticated(alice.getUniqueId()));
    run(alice, "2fa verify " + totp(secret, 0), "You are now logged in");
    assertTrue(plugin().isAuthenticated(alice.getUniqueId()));
    run(alice, "2fa verify " + totp(secret, 0), "You are already logged in");
  }

  @Test
  void removalRequestsAndAdminCommands() throws Exception {
    start(Map.of());
    for (String name : new String[] {"Bob", "Carl", "Dana"}) {
      server.setPermission(name, "crafterslogin.2fa", true);
    }
    StandInPlayer bob = registered("Bob", "203.0.113.62", PW);
    StandInPlayer carl = registered("Carl", "203.0.113.63", PW);
    run(bob, "2fa requestremove", "No tienes 2FA activado");
    for (String name : new String[] {"Bob", "Carl"}) {
      // 2FA is switched on straight through the database with a fixed secret, skipping the start
      // and confirm steps.
      var account = account(name);
      account.setTotpSecret("JBFHX9CSUMMI2IFV");
      plugin().getDatabase().updateAccount(account);
    }

    // Carl holds only crafterslogin.2fa, which is not enough to approve.
    run(carl, "2fa approve Bob", "You do not have permission");
    // Not logged in, he may not ask; once his password is right and the code pending, he may.
    server.quit(bob);
    bob = joinPrompted("Bob", "203.0.113.66", "Welcome back");
    // A request before the password is refused and is not recorded.
    run(bob, "2fa requestremove", "You must log in first");
    assertFalse(plugin().getTwoFactorService().hasRemovalRequest("Bob"));
    run(bob, "login " + PW, "Enter the code from your authenticator app");
    run(bob, "2fa requestremove", "Your request to remove two-factor authentication has been sent");

    // An admin joining later is told about the pending request.
    server.setOp("Dana", true);
    StandInPlayer dana = server.join("Dana", "203.0.113.64");
    expect("Dana", "Hay 1 solicitudes");
    // The pending request is listed under the lower-case name.
    expect("Dana", "- bob");
    run(dana, "register " + PW + " " + PW, "registered");

    // Approving a player who has made no request is refused, and his secret stays.
    run(dana, "2fa approve Carl", "no ha solicitado");
    assertEquals("JBFHX9CSUMMI2IFV", account("Carl").getTotpSecret());
    run(dana, "2fa approve Nobody", "no existe");
    run(dana, "2fa approve", "Uso: /2fa approve");

    server.clearReceived("Dana");
    run(carl, "2fa requestremove", "has been sent");
    // An admin who is online is told as soon as the request arrives.
    expect("Dana", "Carl asked for two-factor removal");
    // The name is matched ignoring case, so "bob" finds Bob.
    run(dana, "2fa approve bob", "Two-factor authentication has been removed for Bob");
    assertNull(account("Bob").getTotpSecret());
    assertFalse(plugin().getTwoFactorService().hasRemovalRequest("Bob"));
    // The request is used up by the approval.
    run(dana, "2fa approve Bob", "no ha solicitado");

    run(dana, "2fa force-remove Carl", "force-removed for Carl");
    assertNull(account("Carl").getTotpSecret());
    // Carl asked for removal earlier, so the force-remove also clears his pending request.
    assertTrue(plugin().getTwoFactorService().getPendingRemovals().isEmpty());
    var c = account("Carl");
    c.setTotpSecret("JBFHX9CSUMMI2IFV");
    plugin().getDatabase().updateAccount(c);
    // Reset gives the same result and reply as force-remove, and the password is kept.
    run(dana, "2fa reset Carl", "force-removed for Carl");
    assertNull(account("Carl").getTotpSecret());
    assertNotNull(account("Carl").getPassword());
  }
}
