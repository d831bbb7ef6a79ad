/*
 * Starts the plug-in on the test server with chosen hooked plug-ins, joins players and checks the
 * integration points through the lines each player receives, placeholder results and
 * CraftersLoginAPI calls. Every test calls start(...) before it touches server or plugin().
 * Players come either already registered through registered(...) or waiting at a prompt through
 * joinPrompted(...). The web server started once in web() serves versions.txt to the update
 * checker, and the update test puts that file back in finally so later tests see no update.
 */
package dev.zentetix.crafterslogin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.zentetix.crafterslogin.api.CraftersLoginAPI;

import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.server.Options;
import standin.server.StandInPlayer;

/**
 * The hooks, with the premium auto-login at join: the FastLogin hook (isRegistered,
 * forceLogin, forceRegister) and FastLogin's premium metadata at join; the PlaceholderAPI
 * placeholders; the CraftersLoginAPI calls; the update checker's version comparison and its
 * notice to admins.
 */
class HookTest extends SecurityTestBase {

  /**
   * Runs once before any test in the class so that versions.txt can be served to the update
   * checker; each test still starts its own plug-in with start(...).
   */
  @BeforeAll
  static void web() throws Exception {
    startWeb();
  }

  /**
   * Counts the received lines that contain text, so a test can tell one message from two copies of
   * it, for example 2 when both the join metadata and the hook send the auto-login line.
   */
  private long count(String name, String text) {
    return server.received(name).stream().filter(l -> l.contains(text)).count();
  }

  @Test
  void fastLoginHookAndPremiumAutoLogin() throws Exception {
    // A premium name with no account takes the hook's forceRegister path at join and ends logged
    // in without typing anything.
    Options options = new Options().with("FastLogin");
    options.premium.add("Notch");
    start(options, Map.of());
    StandInPlayer notch = server.join("Notch", "203.0.113.161");
    expect("Notch", "FASTLOGIN forceRegister -> true");
    expect("Notch", "You have been logged in automatically");
    assertTrue(plugin().isAuthenticated(notch.getUniqueId()));

    // Steve becomes premium only through the console command while he is offline, so his next join
    // takes forceLogin rather than forceRegister.
    StandInPlayer steve = registered("Steve", "203.0.113.162", PW);
    server.quit(steve);
    server.console("fastlogin premium Steve");
    steve = server.join("Steve", "203.0.113.162");
    expect("Steve", "FASTLOGIN forceLogin -> true");
    // Twenty ticks, one second of game time, give both auto-login messages time to arrive before
    // they are counted.
    server.tick(20);
    assertEquals(2, count("Steve", "You have been logged in automatically"), "the metadata and the hook each log in");
    assertTrue(plugin().isAuthenticated(steve.getUniqueId()));

    // A name that is neither premium nor registered gets the normal prompt, and the hook is never
    // asked about it, so zero FASTLOGIN lines are expected.
    joinPrompted("Joe", "203.0.113.163", "Please register");
    assertEquals(0, count("Joe", "FASTLOGIN"));
  }

  @Test
  void placeholdersAndApi() throws Exception {
    // With PlaceholderAPI present the %crafterslogin_...% identifiers are expanded; Pam ends
    // registered and logged in, while Kim has only joined.
    start(new Options().with("PlaceholderAPI"), Map.of());
    StandInPlayer pam = registered("Pam", "203.0.113.164", PW);
    StandInPlayer kim = joinPrompted("Kim", "203.0.113.165", "Please register");
    // The premium flag is written to the database after registration, so the premium counter below
    // reads 1.
    var account = account("Pam");
    account.setPremium(true);
    plugin().getDatabase().updateAccount(account);

    // One account exists and it is premium, so each counter expands to 1 and the literal space
    // between them stays, giving "1 1".
    assertEquals("1 1", server.placeholder("Pam", "%crafterslogin_accounts_numbers% %crafterslogin_premium_accounts_register%"));
    assertEquals("true", server.placeholder("Pam", "%crafterslogin_is_logged_in%"));
    assertEquals("false", server.placeholder("Kim", "%crafterslogin_is_logged_in%"));
    assertEquals("false", server.placeholder("Kim", "%crafterslogin_is_premium%"));
    // An identifier the expansion does not know comes back unchanged, percent signs included.
    assertEquals("%crafterslogin_nothing%", server.placeholder("Pam", "%crafterslogin_nothing%"));

    // The lower-case "pam" is expected to find the account registered as Pam.
    assertTrue(CraftersLoginAPI.isRegistered("pam"));
    assertFalse(CraftersLoginAPI.isRegistered("Kim"));
    assertTrue(CraftersLoginAPI.isAuthenticated(pam));
    assertFalse(CraftersLoginAPI.isAuthenticated(kim));
    // forceLogin is called on the main server thread; the lambda returns null only because
    // callOnMain takes a task that returns a value.
    server.callOnMain(() -> {
      CraftersLoginAPI.forceLogin(kim);
      return null;
    });
    assertTrue(CraftersLoginAPI.isAuthenticated(kim));
    // The move now goes through, which shows that the forced login lifted the restrictions as well
    // as setting the flag.
    assertTrue(server.move(kim, 7, 64, 7));
    assertEquals("true", server.placeholder("Kim", "%crafterslogin_is_logged_in%"));

    // changePassword returns false for a name with no account and does not create one, which the
    // null lookup below confirms.
    assertTrue(CraftersLoginAPI.changePassword("Pam", "New#Pass9"));
    assertFalse(CraftersLoginAPI.changePassword("Ghost", "New#Pass9"));
    assertNull(account("Ghost"));
    server.quit(pam);
    // Rejoining from another address asks for the password again, so the old password must fail
    // and the new one must succeed.
    pam = joinPrompted("Pam", "203.0.113.168", "Welcome back");
    run(pam, "login " + PW, "Wrong password");
    run(pam, "login New#Pass9", "You are now logged in");
    // The premium flag survives both the password change and the rejoin.
    assertEquals("true", server.placeholder("Pam", "%crafterslogin_is_premium%"), "Pam's premium account");
  }

  /** The current version is 1.0.0; each published version is compared with it. */
  @Test
  void updateCheckerComparesVersionsAndTellsAdmins() throws Exception {
    // The published list first holds only the current version; finally resets it to a comment line
    // so that later tests see no update even when an assertion fails.
    web("versions.txt", "1ttKrKwS 1.0.0 v100 2025-01-01 1.21.5 paper true");
    try {
      checkVersions();
    } finally {
      web("versions.txt", "# none");
    }
  }

  private void checkVersions() throws Exception {
    start(Map.of());
    // Boss is an operator and User is not, so only Boss may receive the update notice.
    server.setOp("Boss", true);
    StandInPlayer boss = registered("Boss", "203.0.113.166", PW);
    registered("User", "203.0.113.167", PW);
    var checker = plugin().getUpdateChecker();
    // None of these counts as newer than 1.0.0: 0.9.12 is older even though 12 > 0 in its last
    // part, and 1.0 and v1.0.0 must compare equal to 1.0.0.
    for (String version : new String[] {"1.0.0", "0.9.12", "1.0", "v1.0.0"}) {
      web("versions.txt", "1ttKrKwS " + version + " id1 2025-02-01 1.21.5 paper true");
      checker.checkForUpdate();
      assertNull(checker.getLatestVersion(), version + " is not newer");
    }
    // Nothing for 1.21.5 on paper: the unfiltered list is read instead.
    web("versions.txt", "1ttKrKwS 1.0.2 id2 2025-03-01 1.20.4 fabric false");
    // 1.0.2 is newer, so the online operator is told at once, with the current and latest versions
    // side by side.
    checker.checkForUpdate();
    assertEquals("1.0.2", checker.getLatestVersion());
    expect("Boss", "Current: 1.0.0  →  Latest: 1.0.2");

    // Getting 1.0.10 rather than 1.0.9 shows that the parts are compared as numbers (10 > 9),
    // since text order would rank 1.0.9 higher.
    web("versions.txt", "1ttKrKwS 1.0.10 id3 2025-04-01 1.21.5 paper true",
        "1ttKrKwS 1.0.9 id4 2025-03-15 1.21.5 paper true");
    checker.checkForUpdate();
    assertEquals("1.0.10", checker.getLatestVersion());
    // The notice is also sent at join. The old lines are cleared so the checks see only what the
    // new join produced, and the non-operator gets none of it.
    server.quit(boss);
    server.clearReceived("Boss");
    boss = joinPrompted("Boss", "203.0.113.169", "Welcome back");
    expect("Boss", "Update Available!");
    expect("Boss", "[ Click here to download v1.0.10 ]");
    assertEquals(0, count("User", "Update Available"));
  }
}
