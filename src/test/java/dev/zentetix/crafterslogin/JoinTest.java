/*
 * Covers what happens from the moment a player connects until they count as logged in: hiding from
 * others, prompts, the timed kick, the per-address cap and each automatic path in. Settings come
 * from the overrides given to start(...), and Options switches on Floodgate or CraftersStaff
 * together with the names they report. Outcomes are read from the lines each player receives, from
 * isAuthenticated, from SpawnManager.isIsolated and from whether a move goes through. Several
 * tests tick the server after a login to prove that the deferred join step does not isolate or
 * prompt the player again.
 */
package dev.zentetix.crafterslogin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.server.Options;
import standin.server.StandInPlayer;

/**
 * The join: isolation, the chat prompt, the action-bar countdown and the login timeout
 * kick, the per-IP connection cap, the remembered login and the IP auto-login, logins before the
 * deferred join step and forced ones, the Floodgate Bedrock auto-login and CraftersStaff's staff
 * mode and vanish suspended until login.
 */
class JoinTest extends SecurityTestBase {

  @BeforeAll
  static void web() throws Exception {
    startWeb();
  }

  @Test
  void isolationPromptCountdownAndTimeout() throws Exception {
    // A 2-second kick gives the countdown 2s and then 1s in the action bar before the kick. The
    // unregistered Bea and the registered Ann are hidden from each other.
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
    // Registering ends the isolation, so Ann is shown Cid.
    run(cid, "register " + PW + " " + PW, "registered");
    expect("Ann", "SHOW Cid");
    server.quit(cid);
    cid = joinPrompted("Cid", "203.0.113.113", "Welcome back, Cid! Please log in with /login <password>.");
    expect("Cid", "ACTIONBAR Log in with /login <password> - 2s left");
    server.command(cid, "login " + PW);
    // Sixty ticks, three seconds, run past the 2-second limit, so Cid still being online proves
    // that the login cancelled the timer.
    server.tick(60);
    assertTrue(cid.isOnline(), "no timeout kick after login");
    assertTrue(ann.isOnline());
  }

  @Test
  void connectionsPerIpAreCapped() throws Exception {
    // With a cap of 1, a second name from the same address is kicked and another address is not
    // affected; the slot frees once the first player quits.
    start(Map.of("security.max-concurrent-per-ip", 1));
    StandInPlayer one = joinPrompted("One", "203.0.113.104", "Please register");
    server.join("Two", "203.0.113.104");
    expect("Two", "KICK [CraftersLogin] Too many players are connected from your IP address (max 1).");
    joinPrompted("Six", "203.0.113.105", "Please register");
    server.quit(one);
    joinPrompted("Two", "203.0.113.104", "Please register");
  }

  @Test
  void rememberedLoginThenIpAutoLoginWithinTheirTime() throws Exception {
    start(Map.of());
    registered("Obs", "203.0.113.108", PW);
    StandInPlayer ivy = registered("Ivy", "203.0.113.106", PW);
    server.quit(ivy);
    // The remembered login is tied to the address: a different address gets the prompt, and the
    // original address is logged in automatically and shown to others.
    joinPrompted("Ivy", "203.0.113.107", "Welcome back");
    assertFalse(plugin().isAuthenticated(ivy.getUniqueId()), "another address is asked");
    server.quit(server.getPlayerExact("Ivy"));
    ivy = server.join("Ivy", "203.0.113.106");
    expect("Ivy", "You have been logged in automatically");
    expect("Obs", "SHOW Ivy");
    assertTrue(server.move(ivy, 8, 64, 8));

    // Without the remembered login, the IP auto-login within its time.
    console("cl forcelogout Ivy", "logged out");
    // After forcelogout clears the remembered login, the join can succeed only through auto-login,
    // enabled here with its end 3,600,000 ms (one hour) ahead.
    var account = account("Ivy");
    account.setAutoLoginEnabled(true);
    account.setAutoLoginUntil(System.currentTimeMillis() + 3_600_000);
    plugin().getDatabase().updateAccount(account);
    server.quit(ivy);
    server.clearReceived("Ivy");
    ivy = server.join("Ivy", "203.0.113.106");
    expect("Ivy", "You have been logged in automatically");
    assertTrue(plugin().isAuthenticated(ivy.getUniqueId()));
    assertTrue(server.move(ivy, 9, 64, 9));
    assertFalse(plugin().getSpawnManager().isIsolated(ivy), "still hidden after the auto-login");
    console("cl forcelogout Ivy", "logged out");
    server.quit(ivy);

    // An end one second in the past counts as expired, so the join falls back to the prompt.
    account = account("Ivy");
    account.setAutoLoginUntil(System.currentTimeMillis() - 1000);
    plugin().getDatabase().updateAccount(account);
    joinPrompted("Ivy", "203.0.113.106", "Welcome back");
  }

  /** A /login in the join's own tick and cl forcelogin: visible, inventory back, not asked again. */
  @Test
  void earlyAndForcedLoginsEndTheIsolation() throws Exception {
    start(Map.of());
    registered("Obs", "203.0.113.114", PW);
    StandInPlayer dora = registered("Dora", "203.0.113.115", PW);
    // The stone picked up while logged in lets the check below see that the inventory is given
    // back after the early login.
    server.pickup(dora, Material.STONE);
    server.quit(dora);
    dora = server.join("Dora", "203.0.113.116");
    // The login is sent in the same tick as the join, before the deferred join step. Twenty ticks
    // later that step must not have isolated Dora again or prompted her after the login line.
    server.command(dora, "login " + PW);
    String loggedIn = expect("Dora", "You are now logged in");
    server.tick(20);
    assertFalse(plugin().getSpawnManager().isIsolated(dora), "isolated again by the join step");
    assertTrue(Arrays.stream(dora.getInventory().getContents()).anyMatch(i -> i != null && i.getType() == Material.STONE));
    // A prompt may come before the login ends (bcrypt runs off the main thread), never after it.
    List<String> lines = server.received("Dora");
    // Only the lines from the login message onward are checked, because a prompt before it is
    // allowed.
    assertTrue(lines.subList(lines.indexOf(loggedIn), lines.size()).stream().noneMatch(l -> l.contains("Please log in")), lines::toString);
    // For one wait of awaitLine there must be no second auto-login line.
    assertNull(server.awaitLine("Dora", "logged in automatically", 1), "logged in a second time");

    joinPrompted("Fo", "203.0.113.117", "Please register");
    server.clearReceived("Obs");
    // A forced login from the console also shows the player to others and ends the isolation.
    console("cl forcelogin Fo", "Fo has been logged in.");
    expect("Obs", "SHOW Fo");
    assertFalse(plugin().getSpawnManager().isIsolated(server.getPlayerExact("Fo")));
  }

  @Test
  void bedrockPlayersAreLoggedInAndRegistered() throws Exception {
    // Floodgate reports BedGuy as a Bedrock player. He has no account, is logged in at join
    // without isolation, and a few ticks later his new account is flagged premium; a Java player
    // still gets the prompt.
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
    // Staff mode and vanish are switched off while Mod is unauthenticated and on again once he
    // registers; a player who is not staff gets no such lines.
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
