package dev.zentetix.crafterslogin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.server.Options;
import standin.server.StandInPlayer;

/**
 * Job 11, the join: isolation, the chat prompt, the action-bar countdown and the login timeout
 * kick, the per-IP connection cap, the IP auto-login, the Floodgate Bedrock auto-login and
 * CraftersStaff's staff mode and vanish suspended until login.
 */
class JoinTest extends SecurityTestBase {

  @BeforeAll
  static void web() throws Exception {
    startWeb();
  }

  @Test
  void isolationPromptCountdownAndTimeout() throws Exception {
    start(Map.of("security.kick-after-seconds", 2));
    StandInPlayer ann = registered("Ann", "203.0.113.101", PW);
    StandInPlayer bea = joinPrompted("Bea", "203.0.113.102", "Please register with /register <password> <password>");
    expect("Bea", "ACTIONBAR Register with /register <password> <password> - 2s left");
    expect("Bea", "ACTIONBAR Register with /register <password> <password> - 1s left");
    expect("Ann", "HIDE Bea");
    expect("Bea", "HIDE Ann");
    expect("Bea", "KICK You did not log in within 2 seconds.");
    assertFalse(bea.isOnline());

    StandInPlayer cid = joinPrompted("Cid", "203.0.113.103", "Please register");
    run(cid, "register " + PW + " " + PW, "registered");
    expect("Ann", "SHOW Cid");
    server.quit(cid);
    cid = joinPrompted("Cid", "203.0.113.103", "Welcome back, Cid! Please log in with /login <password>.");
    expect("Cid", "ACTIONBAR Log in with /login <password> - 2s left");
    server.command(cid, "login " + PW);
    server.tick(60);
    assertTrue(cid.isOnline(), "no timeout kick after login");
    assertTrue(ann.isOnline());
  }

  @Test
  void connectionsPerIpAreCapped() throws Exception {
    start(Map.of("security.max-concurrent-per-ip", 1));
    StandInPlayer one = joinPrompted("One", "203.0.113.104", "Please register");
    server.join("Two", "203.0.113.104");
    expect("Two", "KICK [CraftersLogin] Too many players are connected from your IP address (max 1).");
    joinPrompted("Six", "203.0.113.105", "Please register");
    server.quit(one);
    joinPrompted("Two", "203.0.113.104", "Please register");
  }

  @Test
  void ipAutoLoginWithinItsTime() throws Exception {
    start(Map.of());
    StandInPlayer ivy = registered("Ivy", "203.0.113.106", PW);
    var account = account("Ivy");
    account.setAutoLoginEnabled(true);
    account.setAutoLoginUntil(System.currentTimeMillis() + 3_600_000);
    plugin().getDatabase().updateAccount(account);
    server.quit(ivy);

    joinPrompted("Ivy", "203.0.113.107", "Welcome back");
    assertFalse(plugin().isAuthenticated(ivy.getUniqueId()), "another address is not logged in");
    server.quit(server.getPlayerExact("Ivy"));

    registered("Obs", "203.0.113.108", PW);
    ivy = server.join("Ivy", "203.0.113.106");
    expect("Ivy", "You have been logged in automatically");
    assertTrue(plugin().isAuthenticated(ivy.getUniqueId()));
    assertTrue(server.move(ivy, 9, 64, 9));
    assertFalse(plugin().getSpawnManager().isIsolated(ivy), "still hidden after the auto-login");
    server.quit(ivy);

    account = account("Ivy");
    account.setAutoLoginUntil(System.currentTimeMillis() - 1000);
    plugin().getDatabase().updateAccount(account);
    joinPrompted("Ivy", "203.0.113.106", "Welcome back");
  }

  @Test
  void bedrockPlayersAreLoggedInAndRegistered() throws Exception {
    Options options = new Options().with("floodgate");
    options.bedrock.add("BedGuy");
    start(options, Map.of());
    assertNull(account("BedGuy"));
    StandInPlayer bed = server.join("BedGuy", "203.0.113.109");
    expect("BedGuy", "You have been logged in automatically");
    assertTrue(plugin().isAuthenticated(bed.getUniqueId()));
    assertFalse(plugin().getSpawnManager().isIsolated(bed));
    server.tick(10);
    assertTrue(account("BedGuy").isPremium());
    joinPrompted("JavaGuy", "203.0.113.110", "Please register");
  }

  @Test
  void staffModeAndVanishSuspendedUntilLogin() throws Exception {
    Options options = new Options().with("CraftersStaff");
    options.staff.add("Mod");
    options.vanished.add("Mod");
    start(options, Map.of());
    StandInPlayer mod = joinPrompted("Mod", "203.0.113.111", "Please register");
    expect("Mod", "CRAFTERSSTAFF staff mode off");
    expect("Mod", "CRAFTERSSTAFF vanish off");
    server.clearReceived("Mod");
    run(mod, "register " + PW + " " + PW, "registered");
    expect("Mod", "CRAFTERSSTAFF staff mode on");
    expect("Mod", "CRAFTERSSTAFF vanish on");

    registered("Guest", "203.0.113.112", PW);
    server.tick(5);
    assertEquals(0, server.received("Guest").stream().filter(l -> l.contains("CRAFTERSSTAFF")).count());
  }
}
