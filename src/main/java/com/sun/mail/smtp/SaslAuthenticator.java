package com.sun.mail.smtp;

import dev.zentetix.crafterslogin.libs.mail.MessagingException;

/**
 * Implement this interface to provide a custom SASL authentication mechanism.
 */
public interface SaslAuthenticator {
  /**
   * Authenticate the user with the server, using the given arguments.
   */
  public boolean authenticate(String[] mechs, String realm, String authzid,
				String username, String password)
				throws MessagingException;
}
