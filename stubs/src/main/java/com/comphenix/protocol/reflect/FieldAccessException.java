// Stand-in for the ProtocolLib API (com.comphenix.protocol), written for this project's tests and runs.
package com.comphenix.protocol.reflect;

/**
 * A packet field that does not exist.
 */
public class FieldAccessException extends RuntimeException {
  public FieldAccessException(String message) {
    super(message);
  }
}
