/*
 * With authentication.type set to SIGN, /register and /login open a sign editor, and the text on
 * the first line of each submitted sign is taken as the next step. Registration needs the password
 * and then the same password again; a mismatch starts it over, and only the second matching entry
 * creates the account and logs the player in. The stored hash is checked with
 * PasswordUtils.verifyPassword.
 */
package dev.zentetix.crafterslogin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.zentetix.crafterslogin.utils.PasswordUtils;

import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.server.StandInPlayer;

/**
 * With {@code authentication.type: SIGN}, registration (password rules, confirmation)
 * and login (wrong and right password) typed into the sign editor.
 */
class JoinSignTest extends SecurityTestBase {

  @BeforeAll
  static void web() throws Exception {
    startWeb();
  }

  /**
   * Waits for the editor to open, clears earlier lines so the reply is matched only against this
   * step, and submits the text on the first line; the other three lines are the same filler every
   * time.
   */
  private void type(StandInPlayer player, String text, String reply) {
    expect(player.getName(), "SIGN-EDITOR");
    server.clearReceived(player.getName());
    assertTrue(server.sign(player, new String[] {text, "^^^^^^^^^^^^^^^", "Type", ""}), "the edit is taken");
    expect(player.getName(), reply);
  }

  @Test
  void registerAndLoginOnTheSign() throws Exception {
    start(Map.of("authentication.type", "SIGN"));
    StandInPlayer sid = joinPrompted("Sid", "203.0.113.141", "Type /register to open the sign");
    assertFalse(server.sign(sid, new String[] {"a sign", "", "", ""}), "no prompt: an edit passes");

    server.command(sid, "register");
    type(sid, "short1!", "Your password must be at least 8 characters long.");
    type(sid, PW, "Now enter the same password again");
    // A wrong confirmation starts over, so after it the password has to be entered twice more.
    type(sid, "Other#123", "The passwords do not match. Please start again.");
    type(sid, PW, "Now enter the same password again");
    assertFalse(plugin().isAuthenticated(sid.getUniqueId()));
    type(sid, PW, "Your account has been registered.");
    assertTrue(plugin().isAuthenticated(sid.getUniqueId()));
    // The stored value is a hash that verifies against PW, not PW itself.
    assertTrue(PasswordUtils.verifyPassword(PW, account("Sid").getPassword()));

    server.quit(sid);
    sid = joinPrompted("Sid", "203.0.113.142", "Type /login to open the sign");
    server.command(sid, "login");
    type(sid, "Wrong#Pass1", "Wrong password. Please try again.");
    assertFalse(plugin().isAuthenticated(sid.getUniqueId()));
    type(sid, PW, "You are now logged in");
    assertTrue(plugin().isAuthenticated(sid.getUniqueId()));
  }
}
