// Stand-in for the Velocity API (com.velocitypowered.api), written for this project's tests and runs.
package com.velocitypowered.api.event.connection;

import com.velocitypowered.api.proxy.messages.ChannelIdentifier;
import com.velocitypowered.api.proxy.messages.ChannelMessageSource;

/**
 * Fired when a plugin message on a registered channel reaches the proxy.
 */
public final class PluginMessageEvent {

  private final ChannelMessageSource source;
  private final ChannelIdentifier identifier;
  private final byte[] data;
  private ForwardResult result = ForwardResult.forward();

  public PluginMessageEvent(ChannelMessageSource source, ChannelIdentifier identifier, byte[] data) {
    this.source = source;
    this.identifier = identifier;
    this.data = data;
  }

  /**
   * The sender: a {@link com.velocitypowered.api.proxy.ServerConnection} for a backend's message.
   */
  public ChannelMessageSource getSource() {
    return source;
  }

  public ChannelIdentifier getIdentifier() {
    return identifier;
  }

  public byte[] getData() {
    return data.clone();
  }

  public ForwardResult getResult() {
    return result;
  }

  public void setResult(ForwardResult result) {
    this.result = result;
  }

  /**
   * Whether the proxy passes the message on to the other side (the player, for a backend's
   * message) or keeps it, handled.
   */
  public static final class ForwardResult {

    private static final ForwardResult ALLOWED = new ForwardResult(true);
    private static final ForwardResult DENIED = new ForwardResult(false);

    private final boolean forward;

    private ForwardResult(boolean forward) {
      this.forward = forward;
    }

    public static ForwardResult forward() {
      return ALLOWED;
    }

    public static ForwardResult handled() {
      return DENIED;
    }

    public boolean isAllowed() {
      return forward;
    }
  }
}
