/*
 * Starts the web server once for the class with vpn.txt flagging one address and countries.txt
 * giving three addresses a country, then runs the server plug-in against it. The first test joins
 * from each address and checks the kick text and the webhook output the web server prints; the
 * second follows one player through register, a failed login and a good login and counts the
 * webhook lines.
 */
package dev.zentetix.crafterslogin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The pre-login anti-VPN check (proxycheck.io through the web stand-in's
 * vpn.txt) and country block (ip-api through countries.txt), with their kick texts and the
 * Discord notice of the blocked connection; then the Discord notices of a registration, a login
 * and a failed login.
 */
class SecurityPreLoginTest extends SecurityTestBase {

  private static final String WEBHOOK = "https://discord.com/api/webhooks/1/test";

  @BeforeAll
  static void web() throws Exception {
    startWeb();
    web("vpn.txt", "203.0.113.131");
    // .131 is listed as a VPN; .132 is placed in RU, whose join is blocked below, while .133 in DE
    // gets through.
    web("countries.txt", "203.0.113.131 DE", "203.0.113.132 RU", "203.0.113.133 DE");
  }

  @Test
  void vpnAndCountryBlockedWithNotice() throws Exception {
    captureOut();
    start(Map.of("security.anti-vpn.enabled", true, "security.geo-ip.enabled", true,
        "discord.enabled", true, "discord.webhook-url", WEBHOOK));

    // A null join means the connection was refused before login.
    assertTrue(server.join("Vic", "203.0.113.131") == null);
    expect("Vic", "KICK VPNs and Proxies are not allowed on this server. / Please disable your VPN and try again.");
    String out = webOutput("VPN_BLOCKED");
    assertTrue(out.contains("discord embed: \uD83D\uDEE1\uFE0F Blocked Connection | **Player:** Vic"), out);

    assertTrue(server.join("Rus", "203.0.113.132") == null);
    expect("Rus", "KICK Connections from your country are currently restricted for security reasons.");
    webOutput("GEO_BLOCKED");

    joinPrompted("Deb", "203.0.113.133", "Please register");
  }

  private static long logins(String out) {
    return out.lines().filter(l -> l.contains("Player Logged In | **Player:** Dan")).count();
  }

  @Test
  void discordNoticesOfRegisterLoginAndFailedLogin() throws Exception {
    captureOut();
    start(Map.of("discord.enabled", true, "discord.webhook-url", WEBHOOK, "discord.events.login", true));
    var dan = registered("Dan", "203.0.113.134", PW);
    webOutput("New Player Registered | **Player:** Dan");
    server.quit(dan);
    dan = joinPrompted("Dan", "203.0.113.135", "Welcome back");
    run(dan, "login wrong#Pass1", "Wrong password");
    String before = webOutput("Failed Login Attempt | **Player:** Dan");
    run(dan, "login " + PW, "You are now logged in");
    // Ticks until one more login notice than before appears, at most 100 times, since the notice
    // may come late.
    for (int i = 0; i < 100 && logins(webOutput("")) == logins(before); i++) {
      server.tick(1);
    }
    assertEquals(logins(before) + 1, logins(webOutput("")));
    assertTrue(webOutput("").contains("**Method:** Password"));
  }
}
