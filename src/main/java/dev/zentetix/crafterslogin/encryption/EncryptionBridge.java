package dev.zentetix.crafterslogin.encryption;

/** Plugin-managed encryption backend bridge. */
public interface EncryptionBridge {
    void enable();

    void disable();
}
