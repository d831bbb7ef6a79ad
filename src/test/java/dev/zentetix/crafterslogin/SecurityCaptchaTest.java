package dev.zentetix.crafterslogin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.server.StandInPlayer;

/**
 * The inventory captcha (a chest with one emerald block) before /register and /login,
 * for everyone or after a failed login; a wrong item or closing the chest opens it again.
 * It opens under {@code restrictions.block-inventory}, which still blocks every other inventory.
 */
class SecurityCaptchaTest extends SecurityTestBase {

  private static final Pattern EMERALD = Pattern.compile("EMERALD_BLOCK \"Click me\" @(\\d+)");

  @BeforeAll
  static void web() throws Exception {
    startWeb();
  }

  /** Waits for the captcha chest and returns the emerald's slot. */
  private int chest(String name) {
    String line = expect(name, "INVENTORY-OPEN Click the emerald block (27 slots)");
    Matcher m = EMERALD.matcher(line);
    assertNotNull(m.find() ? m.group(1) : null, line);
    return Integer.parseInt(m.group(1));
  }

  @Test
  void captchaForEveryoneBeforeRegister() throws Exception {
    start(Map.of("security.captcha.enabled", true, "security.captcha.require-for-all-unauthenticated", true));
    StandInPlayer cap = joinPrompted("Cap", "203.0.113.151", "Please register");
    server.command(cap, "register " + PW + " " + PW);
    int slot = chest("Cap");

    server.clearReceived("Cap");
    server.close(cap);
    slot = chest("Cap");

    // A wrong item: the message, and one chest again that then stays as it is.
    server.clearReceived("Cap");
    server.click(cap, slot == 0 ? 1 : 0);
    expect("Cap", "Wrong item. Please try again.");
    slot = chest("Cap");
    server.tick(10);
    assertEquals(1, server.received("Cap").stream().filter(l -> l.contains("INVENTORY-OPEN")).count(),
        "the chest keeps reopening: " + server.received("Cap"));

    server.clearReceived("Cap");
    server.click(cap, slot);
    expect("Cap", "Captcha passed. You can now log in.");
    expect("Cap", "INVENTORY-CLOSE");
    server.callOnMain(() -> cap.openInventory(server.createInventory(null, 9, "Shop")));
    expect("Cap", "INVENTORY-OPEN-CANCELLED Shop");
    run(cap, "register " + PW + " " + PW, "registered");
  }

  @Test
  void captchaAfterAFailedLogin() throws Exception {
    start(Map.of("security.captcha.enabled", true));
    StandInPlayer cal = registered("Cal", "203.0.113.152", PW);
    server.quit(cal);
    cal = joinPrompted("Cal", "203.0.113.153", "Welcome back");
    run(cal, "login Wrong#Pass1", "Wrong password");
    server.clearReceived("Cal");
    server.command(cal, "login " + PW);
    int slot = chest("Cal");
    assertFalse(plugin().isAuthenticated(cal.getUniqueId()));
    server.click(cal, slot);
    expect("Cal", "Captcha passed");
    run(cal, "login " + PW, "You are now logged in");
  }
}
