// Stand-in for the ProtocolLib API (com.comphenix.protocol), written for this project's tests and runs.
package com.comphenix.protocol.wrappers;

import com.google.gson.JsonObject;

/**
 * A chat component, kept as its JSON.
 */
public class WrappedChatComponent {
  private final String json;

  private WrappedChatComponent(String json) {
    this.json = json;
  }

  public static WrappedChatComponent fromText(String text) {
    JsonObject o = new JsonObject();
    o.addProperty("text", text);
    return new WrappedChatComponent(o.toString());
  }

  @Override
  public String toString() {
    return json;
  }
}
