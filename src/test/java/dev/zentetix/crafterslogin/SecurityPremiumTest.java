/*
 * Checks /premium, /offline and premium disable with FastLogin loaded or in proxy mode, reading
 * the replies, kicks and stored account. The web server is seeded once with one premium name,
 * Prem, and its UUID without dashes; Plain has no entry.
 */
package dev.zentetix.crafterslogin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.server.Options;
import standin.server.StandInPlayer;

/**
 * /premium standalone (Mojang lookup through the web stand-in, FastLogin's command run),
 * /premium behind a proxy (request sent as a plug-in message, kick), {@code premium disable}
 * from the console, and /offline.
 */
class SecurityPremiumTest extends SecurityTestBase {

  /**
   * Dashed form of the UUID listed for Prem; premium.txt gets it without dashes, and the account
   * must end up with this same UUID.
   */
  private static final String UUID_DASHED = "069a79f4-44e9-4726-a5be-fca90e38aaf5";

  @BeforeAll
  static void web() throws Exception {
    startWeb();
    web("premium.txt", "Prem " + UUID_DASHED.replace("-", ""));
  }

  @Test
  void standaloneLookupFastLoginDisableAndOffline() throws Exception {
    // FastLogin is loaded here, so turning premium on also runs its command, and a premium rejoin
    // is logged in automatically.
    start(new Options().with("FastLogin"), Map.of());
    StandInPlayer prem = registered("Prem", "203.0.113.91", PW);
    run(prem, "offline", "Your account is not in premium mode");

    StandInPlayer plain = registered("Plain", "203.0.113.92", PW);
    // Plain is not in premium.txt, so the lookup finds no account and nothing changes.
    run(plain, "premium", "does not belong to a premium Minecraft account");
    assertFalse(account("Plain").isPremium());

    run(prem, "premium", "Premium mode has been turned on");
    expect("CONSOLE", "[FastLogin] Prem is now marked as premium");
    expect("Prem", "KICK Premium mode is now on.");
    assertTrue(account("Prem").isPremium());
    assertEquals(UUID.fromString(UUID_DASHED), account("Prem").getMojangUuid());

    // Logged in through FastLogin on the rejoin; /premium and /offline answer for a premium account.
    prem = server.join("Prem", "203.0.113.91");
    expect("Prem", "You have been logged in automatically");
    run(prem, "premium", "already in premium mode");
    run(prem, "offline", "Only an administrator can turn premium mode off");
    expect("Prem", "/premium disable Prem");

    server.clearReceived("CONSOLE");
    server.console("premium disable Plain");
    expect("CONSOLE", "Plain has no premium account");
    // Disabling from the console kicks the player and clears both the premium flag and the stored
    // Mojang UUID.
    server.console("premium disable Prem");
    expect("CONSOLE", "Premium mode has been turned off for Prem");
    expect("Prem", "KICK Premium mode has been turned off for your account.");
    assertFalse(account("Prem").isPremium());
    assertNull(account("Prem").getMojangUuid());
  }

  @Test
  void premiumAndOfflineNeedALogin() throws Exception {
    start(new Options().with("FastLogin"), Map.of());
    StandInPlayer prem = registered("Prem", "203.0.113.93", PW);
    server.quit(prem);
    // Rejoining from another address, Prem must log in again, and both commands refuse until he
    // does.
    prem = joinPrompted("Prem", "203.0.113.95", "Welcome back");
    run(prem, "premium", "Please log in with /login");
    run(prem, "offline", "Please log in with /login");
    assertFalse(account("Prem").isPremium());
  }

  @Test
  void proxyModeSendsTheRequestToTheProxy() throws Exception {
    // In BUNGEE mode /premium sends request-enable-premium to the proxy, and the account is marked
    // premium and the player kicked without registering first.
    start(Map.of("proxy.mode", "BUNGEE"));
    StandInPlayer newbie = joinPrompted("Newbie", "203.0.113.94", "Please register");
    run(newbie, "premium", "Sending your premium request to the proxy");
    expect("Newbie", "PLUGIN-MESSAGE crafterslogin:premium [request-enable-premium, Newbie]");
    expect("Newbie", "Premium mode has been turned on");
    expect("Newbie", "KICK Premium mode is now on.");
    assertTrue(account("Newbie").isPremium());
  }
}
