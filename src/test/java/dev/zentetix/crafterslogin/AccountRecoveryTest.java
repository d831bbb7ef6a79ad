/*
 * Drives password recovery end to end against a GreenMail SMTP server that each test starts and
 * stopMail shuts down afterwards. The test links an address to Alice, then requests PINs before
 * login and confirms one with a new password. requestPin sends a request, waits until that many
 * mails in total have arrived, and reads the six-digit code from the HTML body of the latest one,
 * so each mail must arrive in the order it was requested.
 */
package dev.zentetix.crafterslogin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import dev.zentetix.crafterslogin.utils.PasswordUtils;

import jakarta.mail.internet.MimeMessage;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.server.StandInPlayer;

/**
 * /recovery set, request (a mail with a PIN, over SMTP to GreenMail) and confirm; the PIN
 * is used once and a new request replaces it.
 */
class AccountRecoveryTest extends AccountTestSupport {

  /**
   * Port 0 with dynamicPort lets GreenMail choose a free port, which the test reads back with
   * getSmtp().getPort(); the user cl with password mailpw must match the credentials handed to the
   * plug-in.
   */
  private final GreenMail mail = new GreenMail(new ServerSetup(0, "127.0.0.1", "smtp").dynamicPort())
      .withConfiguration(GreenMailConfiguration.aConfig().withUser("cl", "mailpw"));

  @AfterEach
  void stopMail() {
    mail.stop();
  }

  @Test
  void pinByMailResetsThePasswordOnce() throws Exception {
    mail.start();
    start(Map.of("recovery.email.enabled", true, "recovery.email.host", "127.0.0.1",
        "recovery.email.port", mail.getSmtp().getPort(), "recovery.email.use-tls", false,
        "recovery.email.username", "cl", "recovery.email.password", "mailpw"));
    StandInPlayer alice = registered("Alice", "10.0.0.1", PASSWORD);
    run(alice, "recovery set not-a-mail", "That email address is not valid.");
    run(alice, "recovery set alice@example.org", "Your recovery email has been saved.");
    registered("Bob", "10.0.0.2", PASSWORD);
    server.quit(alice);

    // Alice forgot her password: she asks for a PIN before logging in.
    alice = server.join("Alice", "10.0.0.3");
    run(alice, "recovery request Bob", "No recovery email is linked to that account.");
    run(alice, "recovery request Nobody", "You are not registered.");
    String first = requestPin(alice, 1);
    String pin = requestPin(alice, 2);
    // Two requests can give the same six-digit code by chance, so the first code can only be shown
    // to be replaced when the two differ.
    if (!first.equals(pin)) {
      run(alice, "recovery confirm " + first + " Reset#1234", "The recovery code is invalid or has expired.");
    }
    // A password that is too weak is refused without using up the PIN, because the same PIN
    // succeeds on the next line.
    run(alice, "recovery confirm " + pin + " Short#1", "Your password is too weak.");
    run(alice, "recovery confirm " + pin + " Reset#1234", "Your password has been reset and you are now logged in.");
    assertTrue(plugin().isAuthenticated(alice.getUniqueId()));
    assertTrue(PasswordUtils.verifyPassword("Reset#1234", account("Alice").getPassword()));
    // The PIN works once: after the successful reset the same code is rejected.
    run(alice, "recovery confirm " + pin + " Again#1234", "The recovery code is invalid or has expired.");
  }

  /** Asks for a PIN and reads it from the count-th mail. */
  private String requestPin(StandInPlayer player, int count) throws Exception {
    run(player, "recovery request " + player.getName(), "A recovery code has been sent to the linked email.");
    // waitForIncomingEmail waits for count mails in total, so the second request waits for two; a
    // false result after 10 seconds fails the test.
    assertTrue(mail.waitForIncomingEmail(10_000, count));
    MimeMessage message = mail.getReceivedMessages()[count - 1];
    assertEquals("Minecraft Password Recovery", message.getSubject());
    assertEquals("alice@example.org", GreenMailUtil.getAddressList(message.getAllRecipients()));
    // Takes the first six-digit number wrapped in h3 tags anywhere in the body.
    Matcher pin = Pattern.compile("<h3>(\\d{6})</h3>").matcher(GreenMailUtil.getBody(message));
    assertTrue(pin.find());
    return pin.group(1);
  }
}
