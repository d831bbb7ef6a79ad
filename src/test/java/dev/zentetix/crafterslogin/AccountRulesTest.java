/*
 * Checks the account rules through their managers and commands: PasswordValidator results for one
 * player, BruteForceManager failure counts and bans per IP, the per-IP registration limit, and
 * which commands pass before login. Each test starts the plug-in with config overrides and then
 * changes keys live through plugin().getConfig(). Those changes take effect on the following
 * calls, so the rules read the config on each call. The fail helper records a given number of
 * failed attempts for one IP.
 */
package dev.zentetix.crafterslogin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.zentetix.crafterslogin.managers.BruteForceManager;
import dev.zentetix.crafterslogin.utils.PasswordValidator;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import standin.server.StandInPlayer;

/**
 * The rules the account commands rest on: password complexity, brute-force thresholds and
 * ban expiry, the accounts-per-IP limit and the commands allowed before login.
 */
class AccountRulesTest extends AccountTestSupport {

  /**
   * The values checkIp returns for a temporary and a permanent ban; a null result means the IP is
   * not banned.
   */
  private static final String TEMP = "security.brute-force-temp-ban";
  private static final String PERM = "security.brute-force-perm-ban";

  @Test
  void passwordRulesRunInOrder() throws Exception {
    start(Map.of());
    StandInPlayer bob = server.join("Bob_1234", "10.0.0.1");
    PasswordValidator rules = new PasswordValidator(plugin());
    assertEquals("security.password-too-short", rules.validatePassword(bob, "abc"));
    // Length is checked first: Abcd#12 has a digit and a special character but only seven
    // characters, while the eight-letter abcdefgh passes length, so eight is the minimum here.
    assertEquals("security.password-too-short", rules.validatePassword(bob, "Abcd#12"));
    assertEquals("security.password-needs-number", rules.validatePassword(bob, "abcdefgh"));
    assertEquals("security.password-needs-special", rules.validatePassword(bob, "abcdefg1"));
    // BOB_1234 has a digit, and its underscore counts as special, so the check that fails is the
    // case-insensitive match with the name Bob_1234.
    assertEquals("security.password-matches-username", rules.validatePassword(bob, "BOB_1234"));
    assertNull(rules.validatePassword(bob, "Abcd#123"));
    // Containing the name is allowed; only an exact match is refused.
    assertNull(rules.validatePassword(bob, "xBob_1234"));

    // Turning off only the special-character rule lets abcdefg1 pass; disabling complexity as a
    // whole lets even the two-letter ab register.
    plugin().getConfig().set("security.password-complexity.require-special-char", false);
    assertNull(rules.validatePassword(bob, "abcdefg1"));
    plugin().getConfig().set("security.password-complexity.enabled", false);
    run(bob, "register ab ab", "Your account has been registered.");
  }

  @Test
  void bruteForceBansAtFiveAndTenAndLiftsExpiredBans() throws Exception {
    start(Map.of());
    BruteForceManager bans = plugin().getBruteForceManager();
    fail(bans, "1.1.1.1", 4);
    assertNull(bans.checkIp("1.1.1.1"));
    // A successful login resets the count, so four failures before it and four after it never
    // reach five.
    bans.recordSuccessfulLogin("1.1.1.1");
    fail(bans, "1.1.1.1", 4);
    assertNull(bans.checkIp("1.1.1.1"));
    // The fifth failure in a row gives the temporary ban.
    fail(bans, "1.1.1.1", 1);
    assertEquals(TEMP, bans.checkIp("1.1.1.1"));
    // A little time has passed, yet five minutes are still reported, so a part of a minute counts
    // as a whole one.
    Thread.sleep(2);
    assertEquals(5, bans.getRemainingMinutes("1.1.1.1"));
    // Five more failures make ten in a row, which gives the permanent ban; its remaining time is
    // reported as -1.
    fail(bans, "1.1.1.1", 5);
    assertEquals(PERM, bans.checkIp("1.1.1.1"));
    assertEquals(-1, bans.getRemainingMinutes("1.1.1.1"));
    StandInPlayer alice = server.join("Alice", "1.1.1.1");
    // From a banned IP even the correct password is refused.
    run(alice, "login " + PASSWORD, "Your IP address has been banned for too many failed login attempts.");

    // With the permanent ban turned off, ten failures still give only the temporary ban.
    plugin().getConfig().set("security.brute-force.perm-ban-after-10-fails", false);
    fail(bans, "2.2.2.2", 10);
    assertEquals(TEMP, bans.checkIp("2.2.2.2"));

    // A ban that has run out is lifted with its count: four more failures do not ban again.
    plugin().getConfig().set("security.brute-force.minutes-ban-after-5-fails", 0);
    fail(bans, "3.3.3.3", 5);
    Thread.sleep(5);
    assertNull(bans.checkIp("3.3.3.3"));
    plugin().getConfig().set("security.brute-force.minutes-ban-after-5-fails", 5);
    fail(bans, "3.3.3.3", 4);
    assertNull(bans.checkIp("3.3.3.3"));
    // The fifth failure after the lifted ban bans again, now for the restored five minutes.
    fail(bans, "3.3.3.3", 1);
    assertEquals(TEMP, bans.checkIp("3.3.3.3"));

    plugin().getConfig().set("security.brute-force.enabled", false);
    // Disabling brute-force protection makes checkIp report no ban, even for the permanently
    // banned 1.1.1.1.
    assertNull(bans.checkIp("1.1.1.1"));
  }

  private static void fail(BruteForceManager bans, String ip, int times) {
    for (int i = 0; i < times; i++) {
      bans.recordFailedAttempt(ip);
    }
  }

  @Test
  void accountsPerAddressLimitWithBypassAndWhitelist() throws Exception {
    // With one account allowed per IP, Bob gets past the limit through the bypass permission
    // granted before he registers. Carol is refused until the IP is whitelisted, leaving three
    // accounts on one address.
    start(Map.of("security.anti-alts.max-accounts-per-ip", 1));
    registered("Alice", "10.0.0.1", PASSWORD);
    server.setPermission("Bob", "crafterslogin.bypass.ip-limit", true);
    registered("Bob", "10.0.0.1", PASSWORD);
    StandInPlayer carol = server.join("Carol", "10.0.0.1");
    run(carol, "register " + PASSWORD + " " + PASSWORD, "Too many accounts have been registered from your IP");
    plugin().getConfig().set("security.anti-alts.whitelisted-ips", List.of("10.0.0.1"));
    run(carol, "register " + PASSWORD + " " + PASSWORD, "Your account has been registered.");
    assertEquals(3, plugin().getDatabase().getAccountCountByIp("10.0.0.1"));
  }

  @Test
  void onlyListedCommandsRunBeforeLogin() throws Exception {
    start(Map.of());
    StandInPlayer dave = server.join("Dave", "10.0.0.4");
    String blocked = "You must log in before you can use that command.";
    // The namespaced label in mixed case still reaches the register command.
    run(dave, "CraftersLogin:Register x", "Usage: /register <password> <password>");
    // The short label L runs the login command, which answers that Dave has no account.
    run(dave, "L", "You are not registered.");
    // loginx is blocked, so commands are matched on their whole name and not on a prefix.
    run(dave, "loginx", blocked);
    run(dave, "spawn", blocked);

    // With only /spawn listed, login is blocked and spawn passes on to the server, which does not
    // know it.
    plugin().getConfig().set("restrictions.allowed-commands", List.of("/spawn"));
    run(dave, "login x", blocked);
    run(dave, "spawn", "Unknown command");
    plugin().getConfig().set("restrictions.allowed-commands", List.of());
    // With the list emptied, reg again reaches the register command.
    run(dave, "reg x", "Usage: /register");

    // The bypass permission lets any command through before login, so loginx reaches the server
    // and is unknown there.
    server.setPermission("Dave", "crafterslogin.bypass", true);
    run(dave, "loginx", "Unknown command");
  }
}
