/*
 * Sends a player through the server's action calls (chat, move, interact, drop, pickup, inventory
 * click and open, commands) before registration, after it and after a rejoin, and checks whether
 * each one is blocked. The action calls return whether the event went through, so false means the
 * plug-in cancelled it. Command filtering is set per test through the config overrides given to
 * start(...). The respawn test places the RESPAWN spawn through SpawnManager on the main thread
 * and reads the respawn position from the player's lines.
 */
package dev.zentetix.crafterslogin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.zentetix.crafterslogin.models.SpawnType;

import java.util.List;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.Material;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.server.StandInPlayer;

/**
 * What a player who has not logged in may not do (commands off the allowed list, chat,
 * movement, interaction, drop, pickup, inventory), all of it lifted at login and back after a
 * quit; and the respawn at the RESPAWN spawn.
 */
class JoinRestrictionsTest extends SecurityTestBase {

  @BeforeAll
  static void web() throws Exception {
    startWeb();
  }

  /** Another plug-in opens a chest for the player. */
  private void open(StandInPlayer player) {
    // The inventory has no holder and 9 slots, and it is opened on the main thread, the same way
    // another plug-in's call would arrive.
    server.callOnMain(() -> player.openInventory(server.createInventory(null, 9, "Shop")));
  }

  @Test
  void heldBackUntilLoginAndAgainAfterQuit() throws Exception {
    start(Map.of());
    StandInPlayer other = registered("Other", "203.0.113.121", PW);
    StandInPlayer pat = joinPrompted("Pat", "203.0.113.122", "Please register");

    // help is not on the allowed list; loginx is refused as a separate word rather than taken as a
    // form of login; reg is let through to the register command; and the namespaced
    // crafterslogin:login passes the filter and reaches a login that finds no account.
    run(pat, "help", "You must log in before you can use that command.");
    run(pat, "loginx " + PW, "You must log in before you can use that command.");
    run(pat, "reg", "Usage: /register <password> <password>");
    run(pat, "crafterslogin:login " + PW, "You are not registered");
    // Other's lines are cleared so the check below sees only what the blocked chat could have sent
    // to them.
    server.clearReceived("Other");
    server.chat(pat, "hello all");
    expect("Pat", "CHAT-CANCELLED hello all");
    expect("Pat", "You must log in before you can chat.");
    assertFalse(server.move(pat, 10, 64, 10));
    assertFalse(server.interact(pat));
    assertFalse(server.drop(pat));
    assertFalse(server.pickup(pat, Material.STONE));
    assertFalse(server.click(pat, 0));
    open(pat);
    expect("Pat", "INVENTORY-OPEN-CANCELLED Shop");
    assertTrue(server.received("Other").stream().noneMatch(l -> l.contains("hello all")));

    // Once Pat registers, each action that was blocked above must go through.
    run(pat, "register " + PW + " " + PW, "registered");
    server.chat(pat, "hello again");
    expect("Other", "hello again");
    assertTrue(server.move(pat, 10, 64, 10));
    assertTrue(server.interact(pat));
    assertTrue(server.pickup(pat, Material.STONE));
    assertTrue(server.drop(pat));
    assertTrue(server.click(pat, 0));
    open(pat);
    expect("Pat", "INVENTORY-OPEN Shop");
    // With the filter lifted, help reaches the server, which does not know the command.
    run(pat, "help", "Unknown command");

    // A rejoin starts unauthenticated again with every restriction back in place, while the other
    // player is never disturbed.
    server.quit(pat);
    pat = joinPrompted("Pat", "203.0.113.125", "Welcome back");
    assertFalse(plugin().isAuthenticated(pat.getUniqueId()));
    assertFalse(server.move(pat, 11, 64, 11));
    run(pat, "help", "You must log in before you can use that command.");
    assertTrue(other.isOnline());
  }

  @Test
  void allowedCommandsComeFromTheConfig() throws Exception {
    // The configured list replaces the default one: rules passes, while login is blocked until the
    // player registers and is logged in.
    start(Map.of("restrictions.allowed-commands", List.of("/register", "/rules")));
    StandInPlayer pat = joinPrompted("Pat", "203.0.113.123", "Please register");
    run(pat, "rules", "Unknown command");
    run(pat, "login " + PW, "You must log in before you can use that command.");
    run(pat, "register " + PW + " " + PW, "registered");
    run(pat, "login " + PW, "You are already logged in");

    // Switching block-commands off lets help through even before the returning player has logged
    // in.
    server.stop();
    start(Map.of("restrictions.block-commands", false));
    pat = joinPrompted("Pat", "203.0.113.126", "Welcome back");
    run(pat, "help", "Unknown command");
  }

  @Test
  void respawnAtTheRespawnSpawn() throws Exception {
    start(Map.of());
    StandInPlayer rex = registered("Rex", "203.0.113.124", PW);
    // The first respawn has no RESPAWN spawn set and lands in world. After setSpawn the line shows
    // the given location with two decimal places, so 100.5 appears as 100.50.
    server.respawn(rex);
    expect("Rex", "RESPAWNED world");
    server.clearReceived("Rex");
    server.callOnMain(() -> {
      plugin().getSpawnManager().setSpawn(SpawnType.RESPAWN, new Location(server.getWorld("world"), 100.5, 70, -20.5));
      return null;
    });
    server.respawn(rex);
    expect("Rex", "RESPAWNED world 100.50 70.00 -20.50");
  }
}
