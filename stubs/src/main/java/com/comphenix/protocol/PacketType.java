// Stand-in for the ProtocolLib API (com.comphenix.protocol), written for this project's tests and runs.
package com.comphenix.protocol;

/**
 * A packet type: protocol state, direction and name.
 */
public class PacketType {
  private final String protocol;
  private final Sender sender;
  private final String name;

  public PacketType(String protocol, Sender sender, String name) {
    this.protocol = protocol;
    this.sender = sender;
    this.name = name;
  }

  @Override
  public String toString() {
    return protocol + "." + (sender == Sender.CLIENT ? "Client" : "Server") + "." + name;
  }

  /**
   * Who sends a packet.
   */
  public enum Sender {
    CLIENT, SERVER
  }

  /**
   * Packets of the PLAY state.
   */
  public static final class Play {
    private Play() {
    }

    /**
     * Sent by the server.
     */
    public static final class Server {
      public static final PacketType OPEN_SIGN_EDITOR = new PacketType("Play", Sender.SERVER, "OPEN_SIGN_EDITOR");

      private Server() {
      }
    }

    /**
     * Sent by the client.
     */
    public static final class Client {
      public static final PacketType UPDATE_SIGN = new PacketType("Play", Sender.CLIENT, "UPDATE_SIGN");

      private Client() {
      }
    }
  }

  /**
   * Packets of the LOGIN state.
   */
  public static final class Login {
    private Login() {
    }

    /**
     * Sent by the server.
     */
    public static final class Server {
      public static final PacketType DISCONNECT = new PacketType("Login", Sender.SERVER, "DISCONNECT");
      public static final PacketType ENCRYPTION_BEGIN = new PacketType("Login", Sender.SERVER, "ENCRYPTION_BEGIN");
      public static final PacketType SUCCESS = new PacketType("Login", Sender.SERVER, "SUCCESS");

      private Server() {
      }
    }

    /**
     * Sent by the client.
     */
    public static final class Client {
      public static final PacketType START = new PacketType("Login", Sender.CLIENT, "START");
      public static final PacketType ENCRYPTION_BEGIN = new PacketType("Login", Sender.CLIENT, "ENCRYPTION_BEGIN");

      private Client() {
      }
    }
  }
}
