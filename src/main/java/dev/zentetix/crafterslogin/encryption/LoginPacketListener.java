package dev.zentetix.crafterslogin.encryption;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.events.ListenerPriority;
import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.PacketEvent;
import com.comphenix.protocol.wrappers.WrappedChatComponent;
import com.comphenix.protocol.wrappers.WrappedGameProfile;
import com.comphenix.protocol.wrappers.WrappedSignedProperty;

import dev.zentetix.crafterslogin.CraftersLogin;
import dev.zentetix.crafterslogin.database.DatabaseManager;
import dev.zentetix.crafterslogin.models.PlayerAccount;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import javax.crypto.Cipher;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Packet listener for the LOGIN connection state.
 *
 * This listener intercepts:
 *   CLIENT LOGIN_START    – player sends username
 *   CLIENT ENCRYPTION_BEGIN – player responds with encrypted shared secret
 *   SERVER LOGIN_SUCCESS  – server confirms login (we rewrite it for premium players)
 *
 * The flow for a premium player:
 *   1. LOGIN_START received  → DB check (premium flag)
 *   2. If premium:  send ENCRYPTION_BEGIN (with our RSA public key)
 *                   store PendingVerification in map
 *                   cancel original LOGIN_START packet
 *   3. ENCRYPTION_BEGIN received → decrypt token + shared secret
 *                   call Mojang hasJoined
 *   4a. Success: store MojangProfile → re-inject original LOGIN_START packet
 *   4b. Failure: send DISCONNECT, remove from pending map
 *   5. Server fires LOGIN_SUCCESS → rewrite GameProfile with Mojang UUID + skin properties
 */
public class LoginPacketListener extends PacketAdapter {

    private final CraftersLogin plugin;
    private final DatabaseManager database;

    /**
     * Primary index:    socket address string → verification state.
     * Secondary index:  lowercase username → same state object.
     *
     * Both indices point to the same PendingVerification object.
     */
    private final ConcurrentHashMap<String, PendingVerification> pendingByAddress = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, PendingVerification> pendingByName    = new ConcurrentHashMap<>();

    /** Stores the verified Mojang profile keyed by lowercase username. */
    private final ConcurrentHashMap<String, MojangProfile> verifiedProfiles = new ConcurrentHashMap<>();

    /** Set so that original LOGIN_START packets are not processed again after re-injection. */
    private final Set<String> reinjecting = ConcurrentHashMap.newKeySet();

    @SuppressWarnings("deprecation")
    public LoginPacketListener(CraftersLogin plugin) {
        super(params()
                .plugin(plugin)
                .listenerPriority(ListenerPriority.HIGH)
                .types(
                        PacketType.Login.Client.START,
                        PacketType.Login.Client.ENCRYPTION_BEGIN,
                        // LOGIN_SUCCESS – intercepted on the SEND side to rewrite the GameProfile
                        PacketType.Login.Server.SUCCESS
                )
                .optionAsync()
        );
        this.plugin = plugin;
        this.database = plugin.getDatabase();

        // Periodically clean up expired pending entries (every 30 seconds)
        Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, () -> {
            pendingByAddress.entrySet().removeIf(e -> e.getValue().isExpired());
            pendingByName.entrySet().removeIf(e -> e.getValue().isExpired());
        }, 600L, 600L);
    }

    @Override
    public void onPacketReceiving(PacketEvent event) {
        try {
            if (event.getPacketType() == PacketType.Login.Client.START) {
                handleLoginStart(event);
            } else if (event.getPacketType() == PacketType.Login.Client.ENCRYPTION_BEGIN) {
                handleEncryptionResponse(event);
            }
        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING,
                    "[Premium] Unhandled error in LoginPacketListener (receiving)", e);
        }
    }

    @Override
    public void onPacketSending(PacketEvent event) {
        try {
            if (event.getPacketType() == PacketType.Login.Server.SUCCESS) {
                handleLoginSuccess(event);
            }
        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING,
                    "[Premium] Unhandled error in LoginPacketListener (sending)", e);
        }
    }

    // -----------------------------------------------------------------------
    // Step 1 – LOGIN_START
    // -----------------------------------------------------------------------

    private void handleLoginStart(PacketEvent event) {
        String username;
        try {
            username = event.getPacket().getStrings().read(0);
        } catch (Exception e) {
            plugin.getLogger().warning("[Premium] Could not read username from LOGIN_START: " + e.getMessage());
            return;
        }

        final String usernameLower = username.toLowerCase(Locale.ROOT);

        // ── Re-injection guard ─────────────────────────────────────────────────
        // When we replay the original LOGIN_START after Mojang verification, we tag
        // it here so we do NOT initiate a second encryption handshake for it.
        if (reinjecting.remove(usernameLower)) return;

        Player player = event.getPlayer();
        final String addressKey = safeAddressKey(player);

        plugin.getLogger().info("[Premium] LOGIN_START: " + username + " (addr=" + addressKey + ")");

        try {
            // Check if this username is registered as premium in our database
            Optional<PlayerAccount> accountOpt = database.getAccountByUsername(username);
            boolean isPremium = accountOpt.isPresent()
                    && accountOpt.get().isPremium()
                    && accountOpt.get().getMojangUuid() != null;

            plugin.getLogger().info("[Premium] DB check for " + username + " → isPremium=" + isPremium
                    + (accountOpt.isPresent() ? " (account found)" : " (account NOT found)"));

            if (!isPremium) return; // cracked player – let vanilla flow continue

            plugin.getLogger().info("[Premium] Initiating session verification for " + username + " (IP: " + addressKey + ")");

            // 1. Generate RSA key pair (1024-bit)
            KeyPair keyPair = generateKeyPair();
            // 2. Generate random verify token
            byte[] verifyTok = generateVerifyToken();

            // 3. Store state keyed by address AND by username
            PacketContainer originalPacket = event.getPacket().deepClone();
            PendingVerification state = new PendingVerification(
                    keyPair, verifyTok, addressKey, originalPacket, usernameLower);
            if (!addressKey.equals("UNKNOWN")) {
                pendingByAddress.put(addressKey, state);
            }
            pendingByName.put(usernameLower, state);

            // 4. Cancel the original LOGIN_START – we re-send it after Mojang says yes
            event.setCancelled(true);

            // 5. Send ENCRYPTION_BEGIN to the client
            sendEncryptionRequest(player, keyPair.getPublic().getEncoded(), verifyTok);

        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING,
                    "[Premium] Error during LOGIN_START for " + username + " – letting player through without handshake", e);
            // Clean up any partial state, and let the original LOGIN_START through
            pendingByAddress.remove(addressKey);
            pendingByName.remove(usernameLower);
            event.setCancelled(false);
        }
    }

    // -----------------------------------------------------------------------
    // Step 2 – ENCRYPTION_BEGIN (client's encrypted shared secret + token)
    // -----------------------------------------------------------------------

    private void handleEncryptionResponse(PacketEvent event) {
        Player player = event.getPlayer();
        String addressKey = safeAddressKey(player);

        // Cancel immediately so ProtocolLib does not forward this to the server.
        // We manage the entire post-LOGIN_START lifecycle for premium players.
        event.setCancelled(true);

        // Primary lookup: by address
        PendingVerification state = pendingByAddress.remove(addressKey);

        // Fallback lookup: first non-expired pending entry whose stored address has this IP (any port)
        if (state == null) {
            // Extract the IP portion only (strip the port) for comparison
            String ipOnly = addressKey.contains(":") ? addressKey.substring(0, addressKey.lastIndexOf(':')) : addressKey;
            for (Map.Entry<String, PendingVerification> entry : pendingByName.entrySet()) {
                PendingVerification candidate = entry.getValue();
                if (!candidate.isExpired() && (candidate.ip.equals(ipOnly) || candidate.ip.startsWith(ipOnly + ":"))) {
                    state = pendingByName.remove(entry.getKey());
                    pendingByAddress.remove(state.ip, state);
                    plugin.getLogger().info("[Premium] Recovered state via IP for " + entry.getKey());
                    break;
                }
            }
        } else {
            // Also remove from the secondary index
            pendingByName.remove(state.username);
        }

        if (state == null || state.isExpired()) {
            plugin.getLogger().warning("[Premium] ENCRYPTION_RESPONSE with no pending state for " + addressKey + " – disconnecting.");
            sendDisconnect(player, getMsg("premium.standalone.auth-error"));
            return;
        }

        final String username = state.username;
        final String usernameLower = username.toLowerCase(Locale.ROOT);

        // Read encrypted shared secret and verify token from packet
        byte[] encryptedSecret;
        byte[] encryptedToken;
        try {
            encryptedSecret = event.getPacket().getByteArrays().read(0);
            // Index 1 holds the encrypted verify token
            encryptedToken = null;
            try { encryptedToken = event.getPacket().getByteArrays().read(1); } catch (Exception ignored) {}
        } catch (Exception e) {
            plugin.getLogger().warning("[Premium] Cannot read ENCRYPTION_RESPONSE for " + username + ": " + e.getMessage());
            sendDisconnect(player, getMsg("premium.standalone.auth-error"));
            return;
        }

        try {
            // 3. Decrypt shared secret with RSA private key
            Cipher rsa = Cipher.getInstance("RSA");
            rsa.init(Cipher.DECRYPT_MODE, state.keyPair.getPrivate());
            byte[] sharedSecret = rsa.doFinal(encryptedSecret);

            // 4. Decrypt and verify verify-token (if present)
            if (encryptedToken != null) {
                rsa.init(Cipher.DECRYPT_MODE, state.keyPair.getPrivate());
                byte[] decryptedToken = rsa.doFinal(encryptedToken);
                if (!Arrays.equals(decryptedToken, state.verifyToken)) {
                    plugin.getLogger().warning("[Premium] Verify-token mismatch for " + username + " – likely a cracked/modified client.");
                    sendDisconnect(player, getMsg("premium.standalone.not-verified"));
                    return;
                }
            }

            // 5. Compute server-id hash (empty server-id)
            String serverIdHash = computeServerIdHash("", sharedSecret, state.keyPair.getPublic().getEncoded());

            // 6. Call Mojang hasJoined
            MojangProfile mojangProfile = callHasJoined(username, serverIdHash);

            if (mojangProfile == null) {
                plugin.getLogger().info("[Premium] Mojang rejected session for " + username + " – treating as cracked client.");
                sendDisconnect(player, getMsg("premium.standalone.not-verified"));
                return;
            }

            plugin.getLogger().info("[Premium] ✓ Session verified for " + username + "  Mojang UUID: " + mojangProfile.uuid);

            // 7. Mark verified so handleLoginSuccess can rewrite the GameProfile later
            verifiedProfiles.put(usernameLower, mojangProfile);
            plugin.markPremiumAuthenticatedByName(username);

            // 8. Re-inject the original LOGIN_START so the server continues processing
            reinjectLoginStart(player, state.originalLoginStart, usernameLower);

        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING,
                    "[Premium] Error during session verification for " + username, e);
            sendDisconnect(player, getMsg("premium.standalone.auth-error"));
        }
    }

    // -----------------------------------------------------------------------
    // Step 3 – SERVER LOGIN_SUCCESS (rewrite GameProfile)
    // -----------------------------------------------------------------------

    private void handleLoginSuccess(PacketEvent event) {
        // We need to inspect/rewrite the GameProfile in the outgoing packet.
        // The server still thinks the player is in offline mode and will send
        // the offline-mode UUID and name. We replace it with the Mojang data.
        WrappedGameProfile offlineProfile;
        try {
            offlineProfile = event.getPacket().getGameProfiles().read(0);
        } catch (Exception e) {
            return; // cannot read – leave unchanged
        }

        if (offlineProfile == null) return;
        String name = offlineProfile.getName();
        if (name == null || name.isEmpty()) return;

        MojangProfile mojangProfile = verifiedProfiles.remove(name.toLowerCase(Locale.ROOT));
        if (mojangProfile == null) return; // cracked player – leave packet unchanged

        plugin.getLogger().info("[Premium] Rewriting LOGIN_SUCCESS profile for " + name + " → UUID " + mojangProfile.uuid);

        // Build replacement GameProfile
        WrappedGameProfile realProfile = new WrappedGameProfile(mojangProfile.uuid, mojangProfile.name);

        // Inject skin/cape/cloak properties
        for (String[] prop : mojangProfile.properties) {
            String propName  = prop[0];
            String propValue = prop[1];
            String propSig   = prop.length > 2 && prop[2] != null ? prop[2] : "";
            try {
                realProfile.getProperties().put(
                        propName,
                        WrappedSignedProperty.fromValues(propName, propValue, propSig)
                );
            } catch (Exception e) {
                plugin.getLogger().warning("[Premium] Could not inject property '" + propName + "' for " + name + ": " + e.getMessage());
            }
        }

        try {
            event.getPacket().getGameProfiles().write(0, realProfile);
        } catch (Exception e) {
            plugin.getLogger().warning("[Premium] Could not rewrite GameProfile in LOGIN_SUCCESS for " + name + ": " + e.getMessage());
        }
    }

    // -----------------------------------------------------------------------
    // Helper – re-inject the original LOGIN_START packet
    // -----------------------------------------------------------------------

    private void reinjectLoginStart(Player player, PacketContainer original, String usernameLower) {
        reinjecting.add(usernameLower);
        try {
            // Feed the original packet back into the pipeline as if the client had sent it.
            ProtocolLibrary.getProtocolManager()
                    .receiveClientPacket(player, original, false);
        } catch (Exception e) {
            reinjecting.remove(usernameLower);
            verifiedProfiles.remove(usernameLower);
            plugin.clearPremiumAuthenticationByName(usernameLower);
            plugin.getLogger().warning("[Premium] Failed to re-inject LOGIN_START for " + usernameLower + ": " + e.getMessage());
            sendDisconnect(player, getMsg("premium.standalone.auth-error"));
        }
    }

    // -----------------------------------------------------------------------
    // Helper – send EncryptionRequest to client
    // -----------------------------------------------------------------------

    private void sendEncryptionRequest(Player player, byte[] publicKey, byte[] verifyToken) {
        try {
            PacketContainer pkt = new PacketContainer(PacketType.Login.Server.ENCRYPTION_BEGIN);
            // Field 0: serverId (empty string)
            pkt.getStrings().write(0, "");
            // Field 1: public key bytes
            pkt.getByteArrays().write(0, publicKey);
            // Field 2: verify token
            pkt.getByteArrays().write(1, verifyToken);
            // Field 3: "should authenticate" – always true
            try {
                pkt.getBooleans().write(0, true);
            } catch (Exception ignored) {
                // Older server versions may not have this field – that is fine
            }
            ProtocolLibrary.getProtocolManager().sendServerPacket(player, pkt);
            plugin.getLogger().info("[Premium] ENCRYPTION_BEGIN sent to " + player.getName());
        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING,
                    "[Premium] Failed to send ENCRYPTION_BEGIN to " + player.getName(), e);
            throw new RuntimeException("Could not send encryption request", e);
        }
    }

    // -----------------------------------------------------------------------
    // Helper – send DISCONNECT
    // -----------------------------------------------------------------------

    private void sendDisconnect(Player player, String message) {
        try {
            PacketContainer pkt = new PacketContainer(PacketType.Login.Server.DISCONNECT);
            pkt.getChatComponents().write(0, WrappedChatComponent.fromText(message));
            ProtocolLibrary.getProtocolManager().sendServerPacket(player, pkt);
        } catch (Exception e) {
            // Last-resort: use the Bukkit API
            try { player.kickPlayer(message); } catch (Exception ignored) {}
        }
    }

    // -----------------------------------------------------------------------
    // Crypto helpers
    // -----------------------------------------------------------------------

    /**
     * Computes the Minecraft serverIdHash: SHA-1 over serverId, shared secret and
     * public key, rendered as a signed hexadecimal number.
     */
    private static String computeServerIdHash(String serverId, byte[] sharedSecret, byte[] publicKey)
            throws NoSuchAlgorithmException {
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        sha1.update(serverId.getBytes(StandardCharsets.ISO_8859_1));
        sha1.update(sharedSecret);
        sha1.update(publicKey);
        return new BigInteger(sha1.digest()).toString(16);
    }

    /**
     * Calls the Mojang hasJoined endpoint and returns the profile on success,
     * or {@code null} if the session is invalid.
     */
    private MojangProfile callHasJoined(String username, String serverIdHash) {
        try {
            String urlStr = "https://sessionserver.mojang.com/session/minecraft/hasJoined?username="
                    + URLEncoder.encode(username, StandardCharsets.UTF_8) + "&serverId="
                    + URLEncoder.encode(serverIdHash, StandardCharsets.UTF_8);
            HttpURLConnection conn = (HttpURLConnection) new URL(urlStr).openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.setRequestProperty("User-Agent", "CraftersLogin/2.1");
            int code = conn.getResponseCode();
            if (code == 204 || code == 401) return null;
            if (code != 200) {
                plugin.getLogger().warning("[Premium] Mojang hasJoined returned HTTP " + code + " for " + username);
                return null;
            }
            StringBuilder sb = new StringBuilder();
            try (BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
                String line;
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }
            }
            MojangProfile profile = MojangProfile.parseFromJson(sb.toString());
            if (profile == null) {
                plugin.getLogger().warning("[Premium] Failed to parse hasJoined JSON for " + username + ": " + sb);
            }
            return profile;
        } catch (Exception e) {
            plugin.getLogger().warning("[Premium] Error calling Mojang hasJoined for " + username + ": " + e.getMessage());
            return null;
        }
    }

    /** Generates a 1024-bit RSA key pair. */
    private static KeyPair generateKeyPair() throws NoSuchAlgorithmException {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(1024);
        return gen.generateKeyPair();
    }

    /** Generates a 4-byte random verify token. */
    private static byte[] generateVerifyToken() {
        byte[] token = new byte[4];
        new SecureRandom().nextBytes(token);
        return token;
    }

    /** Produces a safe string key from a player's socket address. */
    private static String safeAddressKey(Player player) {
        try {
            InetSocketAddress addr = player.getAddress();
            if (addr == null) return "UNKNOWN";
            return addr.toString();
        } catch (Exception e) {
            return "UNKNOWN";
        }
    }

    /** Gets a message without prefix from the MessageManager, with a fallback text on error. */
    private String getMsg(String key) {
        try {
            return plugin.getMessageManager().getMessageNoPrefix(key);
        } catch (Exception e) {
            return "§cPremium authentication error. Please reconnect.";
        }
    }
}
