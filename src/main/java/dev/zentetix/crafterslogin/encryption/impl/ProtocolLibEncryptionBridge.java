/*
 * Adapts the EncryptionBridge contract to ProtocolLib: enable creates a LoginPacketListener and
 * adds it to the protocol manager, and disable removes it. A failure during registration is logged
 * as a warning, while errors during removal are swallowed so shutdown continues.
 */
package dev.zentetix.crafterslogin.encryption.impl;

import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.ProtocolManager;

import dev.zentetix.crafterslogin.CraftersLogin;
import dev.zentetix.crafterslogin.encryption.EncryptionBridge;
import dev.zentetix.crafterslogin.encryption.LoginPacketListener;

import java.util.logging.Level;

/**
 * ProtocolLib implementation of EncryptionBridge.
 * Registers the login packet listener used for premium profile resolution.
 */
public class ProtocolLibEncryptionBridge implements EncryptionBridge {
    
    private final CraftersLogin plugin;
    private final ProtocolManager protocolManager;
    /**
     * Set by enable and null until then; it stays null if the LoginPacketListener constructor
     * throws.
     */
    private LoginPacketListener listener;
    
    public ProtocolLibEncryptionBridge(CraftersLogin plugin) {
        this.plugin = plugin;
        // The manager is fetched at construction, so ProtocolLib must already be available when
        // this bridge is created.
        this.protocolManager = ProtocolLibrary.getProtocolManager();
    }
    
    @Override
    public void enable() {
        try {
            listener = new LoginPacketListener(plugin);
            protocolManager.addPacketListener(listener);
            
            plugin.getLogger().info("ProtocolLib premium profile listener registered.");
        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING, "Failed to register ProtocolLib listener", e);
        }
    }
    
    @Override
    public void disable() {
        try {
            // The null check covers disable being called before enable, or after a failed listener
            // construction.
            if (listener != null) {
                protocolManager.removePacketListener(listener);
            }
        } catch (Exception e) {
            // Ignore shutdown errors
        }
    }
}
