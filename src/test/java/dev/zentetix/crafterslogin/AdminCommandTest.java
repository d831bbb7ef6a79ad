/*
 * Exercises the /crafterslogin admin command, also reachable as /cl, from the console and from
 * players with and without permissions. Tests create accounts through registered, send commands
 * with console or run, and read replies with expect and server.received. Several then check the
 * outcome in the stored account, or change it first with a direct SQL update. Permissions and op
 * status are set by player name before or between commands. The spawn test restarts the server to
 * show spawn points outlast a stop, and the last test checks tab completion for the console, a
 * plain player and the player commands.
 */
package dev.zentetix.crafterslogin;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.zentetix.crafterslogin.utils.PasswordUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import standin.server.StandInPlayer;

/**
 * /crafterslogin (/cl) apart from the database moves: overview, help, permissions,
 * reload, version, info, accounts, dupeip, purge, forcelogin, forcelogout, changepass,
 * unregister, delete, spawn points and tab completion.
 */
class AdminCommandTest extends AccountTestSupport {

  private static final String NO_PERMISSION = "You do not have permission to do that.";

  @Test
  void overviewHelpPermissionsAndReload() throws Exception {
    start(Map.of());
    console("cl", "CraftersLogin - Administration");
    expect("CONSOLE", "/cl import <authme|nlogin> <jdbc-url>");
    // Both labels reach the same command; from the console an unknown subcommand gets the help
    // hint.
    console("crafterslogin nosuch", "Unknown subcommand. Use /crafterslogin help.");

    StandInPlayer eve = server.join("Eve", "10.0.0.9");
    // A player with no permissions is refused the overview but still gets the player help, without
    // its administration section.
    run(eve, "cl", NO_PERMISSION);
    run(eve, "cl help", "CraftersLogin - Commands");
    expect("Eve", "/premium - Turn on premium auto-login");
    assertFalse(server.received("Eve").stream().anyMatch(l -> l.contains("Administration commands")));
    run(eve, "cl reload", NO_PERMISSION);
    // For a player without permissions an unknown subcommand is answered with the permission
    // message, unlike the console.
    run(eve, "cl nosuch", NO_PERMISSION);
    // Each subcommand has its own permission: granting version alone does not open accounts.
    server.setPermission("Eve", "crafterslogin.admin.version", true);
    run(eve, "cl version", "Running CraftersLogin v1.0.0");
    run(eve, "cl accounts", NO_PERMISSION);
    server.setPermission("Eve", "crafterslogin.admin.migratedb", true);
    server.setPermission("Eve", "crafterslogin.admin.import", true);
    // migratedb with its permission granted still requires operator status; import with its
    // permission granted is still answered with the permission message.
    run(eve, "cl migratedb", "Only server operators can migrate the database.");
    run(eve, "cl import authme jdbc:sqlite:x.db", NO_PERMISSION);

    Path data = dir.resolve("plugins/CraftersLogin");
    Path messages = data.resolve("messages.yml");
    // Both files are changed on disk by plain text replacement, so the replaced text must match
    // the default files exactly; after reload the new message shows %version% filled as 1.0.0 and
    // the new timeout is read.
    Files.writeString(messages, Files.readString(messages)
        .replace("&7Running &bCraftersLogin &fv%version%", "Now at %version%"));
    Files.writeString(data.resolve("config.yml"), Files.readString(data.resolve("config.yml"))
        .replace("kick-after-seconds: 60", "kick-after-seconds: 30"));
    console("cl reload", "Configuration and messages reloaded.");
    console("cl version", "Now at 1.0.0");
    assertEquals(30, plugin().getConfig().getInt("security.kick-after-seconds"));
  }

  @Test
  void infoAccountsDupeIpAndPurge() throws Exception {
    start(Map.of());
    registered("Alice", "10.0.0.1", PASSWORD);
    registered("Bob", "10.0.0.1", PASSWORD);
    server.quit(registered("Carol", "10.0.0.2", PASSWORD));
    console("cl info", "Usage: /crafterslogin info <player>");
    console("cl info Alice", "Account: Alice");
    expect("CONSOLE", "Last IP: 10.0.0.1");
    expect("CONSOLE", "Premium: false");
    expect("CONSOLE", "Two-factor: false");
    console("cl info Nobody", "No account found for Nobody.");
    console("cl accounts", "Registered accounts: 3");
    expect("CONSOLE", "Premium accounts: 0");

    // dupeip accepts a player name, using that account's last IP, or an address directly; Carol's
    // other address keeps her off Alice's list.
    console("cl dupeip Alice", "Accounts from IP 10.0.0.1:");
    expect("CONSOLE", "- Bob (registered");
    expect("CONSOLE", "- Alice (registered");
    assertFalse(server.received("CONSOLE").stream().anyMatch(l -> l.contains("Carol")));
    console("cl dupeip 10.0.0.2", "- Carol (registered");

    server.tick(5);
    try (Connection conn = plugin().getDatabase().getConnection();
         PreparedStatement st = conn.prepareStatement(
             "UPDATE crafterslogin_accounts SET last_seen = ? WHERE username_lower = ?")) {
      // Forty days back: 40 × 24 × 3600 × 1000 = 3,456,000,000 ms, which is beyond the int range,
      // so the 40L keeps the product in long.
      st.setLong(1, System.currentTimeMillis() - 40L * 24 * 3600 * 1000);
      st.setString(2, "carol");
      // The name is matched in its lower-cased column, so carol finds exactly the one row.
      assertEquals(1, st.executeUpdate());
    }
    // The day count must be a number.
    console("cl purge soon", "Please enter a valid number.");
    // Only Carol, idle for 40 days, is past the 30-day limit; Alice and Bob were seen just now.
    console("cl purge 30", "Purged 1 accounts inactive for more than 30 days.");
    assertNull(account("Carol"));
    assertNotNull(account("Alice"));
  }

  @Test
  void forceLoginLogoutChangePassUnregisterAndDelete() throws Exception {
    start(Map.of());
    server.quit(registered("Alice", "10.0.0.1", PASSWORD));
    StandInPlayer bob = registered("Bob", "10.0.0.2", PASSWORD);
    StandInPlayer alice = server.join("Alice", "10.0.0.3");
    // forcelogin works only on an online player.
    console("cl forcelogin Ghost", "Ghost is not online.");
    console("cl forcelogin Alice", "Alice has been logged in.");
    // The forced login greets the player as a normal login does and marks her authenticated.
    expect("Alice", "Welcome back, Alice! You are now logged in.");
    assertTrue(plugin().isAuthenticated(alice.getUniqueId()));
    console("cl forcelogout Alice", "Alice has been logged out.");
    assertFalse(plugin().isAuthenticated(alice.getUniqueId()));
    // After forcelogout Alice is back under the block on commands before login.
    run(alice, "spawn", "You must log in before you can use that command.");

    // changepass stores a new hash that verifies against the given password and kicks the player,
    // who is online.
    console("cl changepass Alice New#4567", "The password of Alice has been changed.");
    expect("Alice", "KICK Your password was changed by an administrator.");
    assertTrue(PasswordUtils.verifyPassword("New#4567", account("Alice").getPassword()));

    // unregister removes Bob's account and kicks him because he is online.
    console("cl unregister Bob", "The account of Bob has been deleted.");
    expect("Bob", "KICK Your account was deleted by an administrator.");
    assertFalse(bob.isOnline());
    assertNull(account("Bob"));
    // delete first prints a warning and then removes the account; Alice was already kicked by
    // changepass.
    console("cl delete Alice", "Warning: the account and its data will be removed permanently.");
    expect("CONSOLE", "The account of Alice has been deleted.");
    assertNull(account("Alice"));
    console("cl delete Nobody", "No account found for Nobody.");
  }

  @Test
  void spawnPointsAreSetListedUsedAndKept() throws Exception {
    // The same config map is used again for the restart so both starts match.
    Map<String, Object> config = Map.of("staff-security.enabled", false);
    start(config);
    // Op is granted by name before Admin registers, and granted again after the restart.
    server.setOp("Admin", true);
    StandInPlayer admin = registered("Admin", "10.0.0.1", PASSWORD);
    // Spawn commands need a player's location, so the console is refused.
    console("cl spawn list", "This command can only be used by players.");
    server.move(admin, 10, 65, 10);
    // Spawn types are matched ignoring case, and firstjoin is taken as FIRST_JOIN.
    run(admin, "cl spawn set JOIN", "Spawn JOIN has been set to your location.");
    run(admin, "cl spawn set firstjoin", "Spawn FIRST_JOIN has been set");
    run(admin, "cl spawn set bogus", "Invalid spawn type.");
    server.move(admin, 0, 65, 0);
    run(admin, "cl spawn teleport join", "Teleported to spawn JOIN.");
    // The teleport moved the admin from x 0 back to x 10, where JOIN was set.
    assertEquals(10, admin.getLocation().getX());
    // A type that was never set cannot be used as a target.
    run(admin, "cl spawn teleport AUTH", "Spawn AUTH is not set.");
    run(admin, "cl spawn", "Usage: /crafterslogin spawn <set|unset|teleport|list>");

    // After a stop and a new start, JOIN and FIRST_JOIN are still listed as configured, while
    // AUTH, never set, is not.
    server.stop();
    start(config);
    server.setOp("Admin", true);
    admin = server.join("Admin", "10.0.0.1");
    run(admin, "cl spawn list", "JOIN (Location when joining): CONFIGURED");
    expect("Admin", "AUTH (Location when authenticating): NOT SET");
    // unset removes only the named point; FIRST_JOIN stays configured.
    run(admin, "cl spawn unset JOIN", "Spawn JOIN has been removed.");
    run(admin, "cl spawn list", "JOIN (Location when joining): NOT SET");
    expect("Admin", "FIRST_JOIN (Location when joining for the first time): CONFIGURED");
  }

  @Test
  void tabCompletionFollowsPermissions() throws Exception {
    start(Map.of());
    var console = server.getConsoleSender();
    // The console is offered all fifteen subcommands, in this order.
    assertEquals(List.of("help", "reload", "version", "info", "accounts", "forcelogin", "forcelogout",
        "changepass", "unregister", "delete", "dupeip", "purge", "spawn", "migratedb", "import"),
        server.tabComplete(console, "cl "));
    StandInPlayer eve = server.join("Eve", "10.0.0.9");
    // Completions are filtered by the typed prefix, so re leaves only reload.
    assertEquals(List.of("reload"), server.tabComplete(console, "crafterslogin re"));
    // Player arguments complete from the names of online players; Eve joined just above.
    assertEquals(List.of("Eve"), server.tabComplete(console, "cl forcelogin E"));
    assertEquals(List.of("set", "unset", "teleport", "list"), server.tabComplete(console, "cl spawn "));
    assertEquals(List.of("FIRST_JOIN"), server.tabComplete(console, "cl spawn set f"));
    // list takes no argument, so nothing is offered.
    assertEquals(List.of(), server.tabComplete(console, "cl spawn list "));
    assertEquals(List.of("status"), server.tabComplete(console, "cl migratedb "));
    assertEquals(List.of("authme", "nlogin"), server.tabComplete(console, "cl import "));

    // A player is offered only the subcommands she may use: help alone at first, help and info
    // once info is granted, and no spawn arguments.
    assertEquals(List.of("help"), server.tabComplete(eve, "cl "));
    assertEquals(List.of(), server.tabComplete(eve, "cl spawn "));
    server.setPermission("Eve", "crafterslogin.admin.info", true);
    assertEquals(List.of("help", "info"), server.tabComplete(eve, "cl "));

    // Player commands offer no completions; the command text is the assertion message, so a
    // failure names the command.
    for (String command : List.of("register ", "login ", "changepassword ", "unregister ", "premium ", "offline ",
        "securityanswer ", "setsecurityanswer ")) {
      assertEquals(List.of(), server.tabComplete(eve, command), command);
    }
    // recovery and 2fa complete their own subcommands, filtered by prefix in the same way.
    assertEquals(List.of("set", "request", "confirm"), server.tabComplete(eve, "recovery "));
    assertEquals(List.of("request"), server.tabComplete(eve, "recovery req"));
    assertEquals(List.of("start", "confirm", "verify"), server.tabComplete(eve, "2fa "));
  }
}
