// Stand-in for the ProtocolLib API (com.comphenix.protocol), written for this project's tests and runs.
package com.comphenix.protocol.wrappers;

/**
 * A signed game-profile property (a skin, say).
 */
public class WrappedSignedProperty {
  private final String name;
  private final String value;
  private final String signature;

  public WrappedSignedProperty(String name, String value, String signature) {
    this.name = name;
    this.value = value;
    this.signature = signature;
  }

  public static WrappedSignedProperty fromValues(String name, String value, String signature) {
    return new WrappedSignedProperty(name, value, signature);
  }

  public String getName() {
    return name;
  }

  public String getValue() {
    return value;
  }

  public String getSignature() {
    return signature;
  }
}
