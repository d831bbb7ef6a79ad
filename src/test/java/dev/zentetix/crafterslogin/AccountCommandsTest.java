/*
 * Drives the account commands end to end through a test server supplied by AccountTestSupport.
 * Each test starts the plugin with a map of config overrides (an empty map keeps the defaults),
 * then joins players under a name and an IP address. It runs commands and matches the text of each
 * reply, or the kick reason when "KICK" is expected. Afterwards it checks the stored account
 * through account() and the plugin's authentication and 2FA state. Registration, the refusal
 * rules, failed-login bans, two-factor login, password changes and deletion each get their own
 * test.
 */
package dev.zentetix.crafterslogin;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.zentetix.crafterslogin.api.events.PlayerLoginSuccessEvent;
import dev.zentetix.crafterslogin.api.events.PlayerRegisterEvent;
import dev.zentetix.crafterslogin.models.PlayerAccount;
import dev.zentetix.crafterslogin.utils.PasswordUtils;

import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.Test;

import standin.server.StandInPlayer;

/**
 * The player's account commands in the server stand-in: /register, /login, /changepassword and
 * /unregister.
 */
class AccountCommandsTest extends AccountTestSupport {

  /** Records the plug-in's API events. */
  public static class Events implements Listener {
    /**
     * The listener runs on the server's main thread while the test thread reads the list, so a
     * concurrent list is used.
     */
    final List<String> seen = new CopyOnWriteArrayList<>();

    @EventHandler
    public void onRegister(PlayerRegisterEvent event) {
      // Each entry is a "register <name>" or "login <name>" string, so the full order of events
      // can be compared with a single List equals.
      seen.add("register " + event.getPlayer().getName());
    }

    @EventHandler
    public void onLogin(PlayerLoginSuccessEvent event) {
      seen.add("login " + event.getPlayer().getName());
    }
  }

  /** Adds a password to the web stand-in's leaked list. */
  static void pwned(String password) throws Exception {
    startWeb();
    var file = WEB_DATA.resolve("pwned.txt");
    // The contains check appends each password only once, so repeated calls do not duplicate
    // lines.
    if (!Files.exists(file) || !Files.readAllLines(file).contains(password)) {
      Files.writeString(file, password + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }
  }

  @Test
  void registerStoresTheAccountLogsInAndFiresEvents() throws Exception {
    start(Map.of());
    Events events = new Events();
    // Listeners are registered on the main thread; the callable returns null because there is
    // nothing to hand back.
    server.callOnMain(() -> {
      Bukkit.getPluginManager().registerEvents(events, plugin());
      return null;
    });
    StandInPlayer alice = server.join("Alice", "10.0.0.1");
    expect("Alice", "Please register with /register");
    // The password is given twice, the second copy being the confirmation.
    run(alice, "register " + PASSWORD + " " + PASSWORD, "Welcome, Alice! Your account has been registered.");

    assertTrue(plugin().isAuthenticated(alice.getUniqueId()));
    PlayerAccount account = account("Alice");
    assertEquals("10.0.0.1", account.getRegistrationIp());
    // The stored value is a hash, so the test checks it by verifying the password, not by
    // comparing strings.
    assertNotEquals(PASSWORD, account.getPassword());
    assertTrue(PasswordUtils.verifyPassword(PASSWORD, account.getPassword()));
    // A registration fires the register event and then a login event, in that order.
    assertEquals(List.of("register Alice", "login Alice"), events.seen);
  }

  @Test
  void registerRefusals() throws Exception {
    pwned("Pwned#1234");
    start(Map.of("security.anti-alts.max-accounts-per-ip", 1));
    StandInPlayer alice = registered("Alice", "10.0.0.1", PASSWORD);
    server.quit(alice);
    alice = server.join("Alice", "10.0.0.2");
    run(alice, "register " + PASSWORD + " " + PASSWORD, "This name is already registered.");

    StandInPlayer bob = server.join("Bob", "10.0.0.1");
    run(bob, "register " + PASSWORD + " " + PASSWORD, "Too many accounts have been registered from your IP");

    StandInPlayer carol = server.join("Carol", "10.0.0.3");
    run(carol, "register " + PASSWORD + " Other#123", "The passwords do not match.");
    // "Sh#1" has four characters, below the minimum of 8 under the default config.
    run(carol, "register Sh#1 Sh#1", "Your password must be at least 8 characters long.");
    // This password was added to the leaked list before the plugin started.
    run(carol, "register Pwned#1234 Pwned#1234", "This password has appeared in a data breach.");
    // The ticks let any pending async work finish before the test checks that nothing was stored.
    server.tick(5);
    assertNull(account("Carol"));
    assertNull(account("Bob"));
    assertFalse(plugin().isAuthenticated(carol.getUniqueId()));
  }

  @Test
  void loginCountsWrongPasswordsAndBansTheAddress() throws Exception {
    start(Map.of());
    StandInPlayer alice = registered("Alice", "10.0.0.4", PASSWORD);
    server.quit(alice);
    alice = server.join("Alice", "10.0.0.5");
    expect("Alice", "Welcome back, Alice! Please log in with /login <password>.");
    // The first four wrong passwords only give a warning; the fifth kicks the player and bans the
    // address for 5 minutes.
    for (int i = 1; i <= 4; i++) {
      run(alice, "login Wrong#" + i, "Wrong password. Please try again.");
    }
    assertTrue(alice.isOnline());
    String kick = run(alice, "login Wrong#5", "KICK");
    assertTrue(kick.contains("Too many failed login attempts. / Try again in 5 minutes."), kick);
    assertFalse(alice.isOnline());

    // Banned: the right password and a new registration from that address are refused.
    alice = server.join("Alice", "10.0.0.5");
    run(alice, "login " + PASSWORD, "Too many failed login attempts.");
    StandInPlayer bob = server.join("Bob", "10.0.0.5");
    run(bob, "register " + PASSWORD + " " + PASSWORD, "Too many failed login attempts.");
    server.tick(5);
    assertFalse(plugin().isAuthenticated(alice.getUniqueId()));
    assertNull(account("Bob"));
  }

  @Test
  void loginSucceedsOrWaitsForTwoFactor() throws Exception {
    start(Map.of());
    StandInPlayer alice = registered("Alice", "10.0.0.1", PASSWORD);
    StandInPlayer bob = registered("Bob", "10.0.0.2", PASSWORD);
    PlayerAccount bobAccount = account("Bob");
    bobAccount.setTotpSecret("JBFHX9CSUMMI2IFV");
    plugin().getDatabase().updateAccount(bobAccount);
    server.quit(alice);
    server.quit(bob);

    alice = server.join("Alice", "10.0.0.4");
    // Login without an argument only prints the usage text.
    run(alice, "login", "Usage: /login <password>");
    run(alice, "login " + PASSWORD, "Welcome back, Alice! You are now logged in.");
    assertTrue(plugin().isAuthenticated(alice.getUniqueId()));
    run(alice, "login " + PASSWORD, "You are already logged in.");

    server.setPermission("Bob", "crafterslogin.2fa", true);
    bob = server.join("Bob", "10.0.0.5");
    run(bob, "login " + PASSWORD, "Enter the code from your authenticator app: /2fa verify <code>");
    // After a correct password Bob is waiting for a 2FA code and is not yet authenticated.
    assertTrue(plugin().isPending2FA(bob.getUniqueId()));
    assertFalse(plugin().isAuthenticated(bob.getUniqueId()));

    StandInPlayer carol = server.join("Carol", "10.0.0.3");
    run(carol, "login " + PASSWORD, "You are not registered.");
  }

  @Test
  void changePasswordChecksTheRulesAndKicks() throws Exception {
    pwned("Leaked#4567");
    // The override requires at least one digit, which "NoDigits!" lacks.
    start(Map.of("password.strength-regex", ".*[0-9].*"));
    StandInPlayer alice = registered("Alice", "10.0.0.1", PASSWORD);
    // With only two arguments the command prints its usage text.
    run(alice, "changepassword " + PASSWORD + " New#1", "Usage: /changepassword");
    run(alice, "changepassword Wrong#1 New#12345 New#12345", "Your current password is wrong.");
    run(alice, "changepassword " + PASSWORD + " New#12345 New#54321", "The passwords do not match.");
    run(alice, "changepassword " + PASSWORD + " N#1 N#1", "Your password must be at least 6 characters long.");
    // This is 3 + 30 = 33 characters, one over the 32 maximum.
    String tooLong = "L#1" + "x".repeat(30);
    run(alice, "changepassword " + PASSWORD + " " + tooLong + " " + tooLong, "must be at most 32 characters long.");
    run(alice, "changepassword " + PASSWORD + " NoDigits! NoDigits!", "Your password is too weak.");
    run(alice, "changepassword " + PASSWORD + " Leaked#4567 Leaked#4567", "A leaked password was detected!");
    // After all of these refusals the original password still verifies, so none of them changed
    // the account.
    assertTrue(PasswordUtils.verifyPassword(PASSWORD, account("Alice").getPassword()));

    String kick = run(alice, "changepassword " + PASSWORD + " Better#456 Better#456", "KICK");
    assertTrue(kick.contains("Please log in again with your new password."), kick);
    // The confirmation message arrives before the kick.
    assertTrue(server.received("Alice").stream().anyMatch(l -> l.contains("Your password has been changed.")));
    // The change ends the remembered login: back from the same address, he is asked again.
    alice = server.join("Alice", "10.0.0.1");
    expect("Alice", "Please log in with /login");
    // The old password is now rejected, and only the new one logs in.
    run(alice, "login " + PASSWORD, "Wrong password.");
    run(alice, "login Better#456", "You are now logged in.");
  }

  @Test
  void unregisterNeedsThePasswordThenDeletesTheAccount() throws Exception {
    start(Map.of());
    StandInPlayer alice = registered("Alice", "10.0.0.1", PASSWORD);
    run(alice, "unregister", "Usage: /unregister <password>");
    // A wrong password leaves the account in place.
    run(alice, "unregister Wrong#1", "Wrong password.");
    assertNotNull(account("Alice"));

    String kick = run(alice, "unregister " + PASSWORD, "KICK");
    assertTrue(kick.contains("Your account has been deleted."), kick);
    assertNull(account("Alice"));
    alice = server.join("Alice", "10.0.0.1");
    // Once the account is deleted, the same name is treated as unregistered when it rejoins.
    expect("Alice", "Please register with /register");
  }
}
