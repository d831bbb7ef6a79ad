/*
 * Holds the state of one pending encryption handshake: the key pair, the verify token, the client
 * IP, the intercepted login-start packet and the username, all stamped with the time the object
 * was created. isExpired measures its age against that stamp.
 */
package dev.zentetix.crafterslogin.encryption;

import com.comphenix.protocol.events.PacketContainer;

import java.security.KeyPair;

/**
 * Holds pending verification data during the encryption handshake.
 */
public class PendingVerification {
    public final KeyPair keyPair;
    public final byte[] verifyToken;
    public final long timestamp;
    public final String ip;
    public final PacketContainer originalLoginStart;
    public final String username;
    
    public PendingVerification(KeyPair keyPair, byte[] verifyToken, String ip, 
                                PacketContainer originalLoginStart, String username) {
        this.keyPair = keyPair;
        this.verifyToken = verifyToken;
        this.timestamp = System.currentTimeMillis();
        this.ip = ip;
        this.originalLoginStart = originalLoginStart;
        this.username = username;
    }
    
    /**
     * Check if this verification has expired (30 seconds).
     * @return true if expired
     */
    public boolean isExpired() {
        // The check is strictly greater than 30000 ms, so an entry exactly 30000 ms old still
        // counts as live.
        return System.currentTimeMillis() - timestamp > 30_000L;
    }
}
