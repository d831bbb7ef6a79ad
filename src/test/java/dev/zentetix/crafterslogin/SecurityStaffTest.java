/*
 * Tests the extra checks for players who hold the staff security permission. After registering,
 * such a player cannot move until a security answer is set. The answer is stored as a hash
 * beginning with "$2" (the bcrypt form), compared ignoring case, and asked again only when the
 * player logs in from a new IP. The third wrong answer in a row kicks the player. With the geo
 * options set, a staff login from a country outside the allowed list is kicked, while non-staff
 * players are not checked. An address with no known country passes the country check but is then
 * kicked by the strict IP lock.
 */
package dev.zentetix.crafterslogin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.server.StandInPlayer;

/**
 * /setsecurityanswer and /securityanswer with the staff checks of StaffSecurityManager:
 * the answer to set, the answer asked on an IP change, the kick after three wrong answers, the
 * country check through the web stand-in and the strict IP lock.
 */
class SecurityStaffTest extends SecurityTestBase {

  @BeforeAll
  static void web() throws Exception {
    startWeb();
  }

  /**
   * The permission is granted before the join, so the plug-in treats the player as staff from the
   * first connection. The expected "Please register" prompt means the name must be new.
   */
  private StandInPlayer staff(String name, String ip) {
    server.setPermission(name, "crafterslogin.staff.security", true);
    return joinPrompted(name, ip, "Please register");
  }

  @Test
  void answerSetAskedOnIpChangeAndKickAfterThreeWrong() throws Exception {
    start(Map.of());
    StandInPlayer sam = staff("sam", "203.0.113.71");
    // A staff registration does not end like an ordinary one: it asks for the security answer
    // before the player may move.
    run(sam, "register " + PW + " " + PW, "you must set a security answer");
    assertFalse(server.move(sam, 3, 64, 3), "frozen until the answer is set");
    // Answering before any answer is set is refused, and the reply is in Spanish.
    run(sam, "securityanswer blue", "No tienes una respuesta secreta configurada");
    run(sam, "setsecurityanswer", "Uso: /setsecurityanswer");
    // A multi-word answer is accepted. The later "bLUE sKY" passing shows that words are kept and
    // case is ignored.
    run(sam, "setsecurityanswer Blue Sky", "Your security answer has been saved");
    String stored = account("sam").getSecretAnswer();
    assertTrue(stored.startsWith("$2") && !stored.toLowerCase().contains("blue"), stored);
    assertTrue(server.move(sam, 3, 64, 3));
    // A second set is refused, and the assertion below shows the stored hash is unchanged.
    run(sam, "setsecurityanswer Other", "Ya has configurado");
    assertEquals(stored, account("sam").getSecretAnswer());

    // Same IP again: the remembered login, and nothing is asked.
    server.quit(sam);
    sam = joinPrompted("sam", "203.0.113.71", "You have been logged in automatically");
    server.tick(10);
    assertTrue(server.move(sam, 4, 64, 4));

    server.quit(sam);
    // A new address (.72 instead of .71) leads to the normal password prompt instead of the
    // remembered login.
    sam = joinPrompted("sam", "203.0.113.72", "Welcome back");
    run(sam, "login " + PW, "Your IP address has changed");
    assertFalse(server.move(sam, 5, 64, 5), "frozen until the answer is given");
    run(sam, "securityanswer red", "Wrong security answer");
    run(sam, "securityanswer bLUE sKY", "Identity confirmed");
    // The stored last IP moves to the new address only once the answer is right.
    assertEquals("203.0.113.72", account("sam").getLastIp());
    assertTrue(server.move(sam, 5, 64, 5));

    server.quit(sam);
    // At .72 a wrong answer was followed by a right one. The three wrong answers here therefore
    // count from zero, and the kick comes on the third.
    sam = joinPrompted("sam", "203.0.113.73", "Welcome back");
    run(sam, "login " + PW, "Your IP address has changed");
    run(sam, "securityanswer one", "Wrong security answer");
    run(sam, "securityanswer two", "Wrong security answer");
    assertTrue(sam.isOnline());
    // The command is sent without waiting for a chat reply, since the outcome is a kick, which is
    // checked next.
    server.command(sam, "securityanswer three");
    expect("sam", "KICK Wrong security answer");
    assertFalse(sam.isOnline());
  }

  @Test
  void countryCheckAndStrictIpLock() throws Exception {
    // Maps .81 to ES and .82 to US. Address .83 is left out on purpose, so its country is unknown.
    web("countries.txt", "203.0.113.81 ES", "203.0.113.82 US");
    start(Map.of("staff-security.geoip.allowed-countries", List.of("ES"),
        "staff-security.geoip.api-url", "http://ip-api.com/json/%ip%",
        "staff-security.geoip.strict-ip-lock", true));
    StandInPlayer ana = staff("ana", "203.0.113.81");
    run(ana, "register " + PW + " " + PW, "you must set a security answer");
    run(ana, "setsecurityanswer green", "saved");
    server.quit(ana);

    ana = joinPrompted("ana", "203.0.113.82", "Welcome back");
    // The password is right, so the kick comes from the country check (US is not in the allowed
    // list), not from the login.
    server.command(ana, "login " + PW);
    expect("ana", "KICK Staff accounts cannot connect from your country.");

    // A non-staff player from the same country is not checked.
    joinPrompted("Ben", "203.0.113.82", "Please register");
    // Ben has no staff permission, so he registers from the US address and stays online 20 ticks
    // later.
    run(server.getPlayerExact("Ben"), "register " + PW + " " + PW, "registered");
    server.tick(20);
    assertTrue(server.getPlayerExact("Ben").isOnline());

    // An address without a known country passes the country check, then meets the IP lock.
    ana = joinPrompted("ana", "203.0.113.83", "Welcome back");
    // Ana's account is tied to .81, where it was registered. With strict-ip-lock on, .83 is
    // refused even though its country is unknown.
    server.command(ana, "login " + PW);
    assertEquals("[ana] KICK This staff account is locked to another IP address.",
        server.awaitLine("ana", "KICK", 100));
  }
}
