package dev.zentetix.crafterslogin.services;

import dev.zentetix.crafterslogin.CraftersLogin;
import dev.zentetix.crafterslogin.libs.googleauth.GoogleAuthenticator;
import dev.zentetix.crafterslogin.libs.googleauth.GoogleAuthenticatorKey;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

/**
 * Creates TOTP secrets, confirms setup codes, and tracks pending 2FA removal requests by lowercase
 * username.
 */
public class TwoFactorService {

    private final GoogleAuthenticator gAuth;
    private final String issuer;
    
    // Players currently setting up 2FA: UUID -> Secret
    private final Map<UUID, String> pendingSetup = new HashMap<>();

    // usernames (lowercase) with a pending 2FA removal request
    private final Set<String> pendingRemovals = ConcurrentHashMap.newKeySet();

    public TwoFactorService(CraftersLogin plugin) {
        this.gAuth = new GoogleAuthenticator();
        this.issuer = plugin.getConfig().getString("security.2fa.issuer", "CraftersLoginServer");
    }

    /**
     * Generates a new Secret and returns a QR Code URL for the player to scan.
     */
    public String generateSetupUrl(Player player) {
        final GoogleAuthenticatorKey key = gAuth.createCredentials();
        final String secret = key.getKey();
        
        // Calling this again replaces the pending secret, so codes from an earlier QR code stop
        // confirming.
        pendingSetup.put(player.getUniqueId(), secret);
        
        // The issuer is percent-encoded inside the otpauth URI, and the URI is encoded so its own
        // query parameters stay inside the QR text
        final String encodedIssuer = URLEncoder.encode(issuer, StandardCharsets.UTF_8).replace("+", "%20");
        final String otpauth = String.format("otpauth://totp/%s:%s?secret=%s&issuer=%s",
            encodedIssuer, player.getName(), secret, encodedIssuer);
        return "https://quickchart.io/qr?text=" + URLEncoder.encode(otpauth, StandardCharsets.UTF_8);
    }

    /**
     * Verifies the token from the setup phase.
     */
    public String confirmSetup(Player player, int code) {
        UUID uuid = player.getUniqueId();
        
        // Returns null both when no setup is pending and when the code is wrong.
        if (!pendingSetup.containsKey(uuid)) return null;
        
        String secret = pendingSetup.get(uuid);
        boolean isCorrect = gAuth.authorize(secret, code);
        
        // A wrong code keeps the secret pending so the player can retry. A correct code removes
        // it, so each secret is confirmed at most once and the caller must store the returned
        // value.
        if (isCorrect) {
            pendingSetup.remove(uuid);
            return secret; // Return raw secret
        }
        return null;
    }

    public boolean isSettingUp(Player player) {
        return pendingSetup.containsKey(player.getUniqueId());
    }

    public void cancelSetup(Player player) {
        pendingSetup.remove(player.getUniqueId());
    }

    /**
     * Verifies raw secret and code for regular login.
     */
    public boolean verifyCode(String secret, int code) {
        // A null or empty secret is rejected without consulting the authenticator.
        if (secret == null || secret.isEmpty()) return false;
        return gAuth.authorize(secret, code);
    }

    // --- 2FA removal request handling ------------------------------------------------
    public void addRemovalRequest(String username) { pendingRemovals.add(username.toLowerCase()); }
    /**
     * Every removal method lowercases its input, so requests match regardless of name case.
     */
    public void removeRemovalRequest(String username) { pendingRemovals.remove(username.toLowerCase()); }
    public boolean hasRemovalRequest(String username) { return pendingRemovals.contains(username.toLowerCase()); }
    /**
     * Returns the live set rather than a copy, so changes made by the caller alter pending
     * requests.
     */
    public Set<String> getPendingRemovals() { return pendingRemovals; }
}
