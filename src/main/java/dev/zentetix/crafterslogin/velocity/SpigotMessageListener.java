/*
 * Handles plugin messages from backend servers on the verify and premium channels. Only messages
 * whose source is a ServerConnection are acted on, and each is marked handled so it is not
 * forwarded. Every payload is a sequence of writeUTF strings: a subchannel name first, then its
 * fields in a fixed order. A verify "ping" is answered with a "pong" to the player's current
 * server. Premium subchannels update the shared PremiumCacheManager and the database through
 * PremiumManager, either directly with a given UUID or after a Mojang check.
 */
package dev.zentetix.crafterslogin.velocity;

import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.PluginMessageEvent;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.ServerConnection;
import com.velocitypowered.api.proxy.messages.ChannelIdentifier;

import dev.zentetix.crafterslogin.libs.slf4j.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Optional;
import java.util.UUID;

/**
 * Listener that receives plugin messages from Spigot backend servers
 */
public class SpigotMessageListener {
	
	private final ProxyServer server;
	private final PremiumCacheManager cacheManager;
	private final PremiumManager premiumManager;
	private final Logger logger;
	private final ChannelIdentifier premiumChannel;
	private final ChannelIdentifier verifyChannel;
	
	public SpigotMessageListener(ProxyServer server, PremiumCacheManager cacheManager,
			PremiumManager premiumManager, Logger logger, 
			ChannelIdentifier premiumChannel, ChannelIdentifier verifyChannel) {
		this.server = server;
		this.cacheManager = cacheManager;
		this.premiumManager = premiumManager;
		this.logger = logger;
		this.premiumChannel = premiumChannel;
		this.verifyChannel = verifyChannel;
	}
	
	@Subscribe
	public void onPluginMessage(PluginMessageEvent event) {
		ChannelIdentifier channel = event.getIdentifier();
		Object source = event.getSource();
		
		// A ServerConnection source means the message came from a backend; any other source, such
		// as a player's client, is treated as untrusted.
		boolean isValidSource = source instanceof ServerConnection;
		
		if (!isValidSource) {
			// A player's own message on these channels is not passed on to his backend, where it
			// would read as the proxy's.
			if (channel.equals(verifyChannel) || channel.equals(premiumChannel)) {
				event.setResult(PluginMessageEvent.ForwardResult.handled());
			}
			return;
		}
		
		try {
			if (channel.equals(verifyChannel)) {
				// Marking the message handled before parsing keeps it from being forwarded to the
				// player even when the payload turns out to be malformed.
				event.setResult(PluginMessageEvent.ForwardResult.handled());
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(event.getData()));
				// readUTF reads a two-byte length and then modified UTF-8 bytes; a short or
				// malformed payload throws, which the catch at the end of this method logs.
				String subchannel = in.readUTF();
				logger.info("[Verify] Received message on verify channel: " + subchannel);
				
				if ("ping".equals(subchannel)) {
					handleBackendPing(in, event);
				}
				return;
			}
			
			if (channel.equals(premiumChannel)) {
				event.setResult(PluginMessageEvent.ForwardResult.handled());
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(event.getData()));
				String subchannel = in.readUTF();
				logger.info("[Premium] Mensaje recibido del backend: " + subchannel);
				
				// Unknown subchannels are only logged at debug level and otherwise ignored.
				switch (subchannel) {
					case "enable-premium":
						handleEnablePremium(in);
						break;
					case "request-enable-premium":
						handleRequestEnablePremium(in);
						break;
					case "disable-premium":
						handleDisablePremium(in);
						break;
					default:
						logger.debug("[Premium] Unknown subchannel: " + subchannel);
				}
			}
		} catch (Exception e) {
			logger.error("[PluginMessage] Error processing message from " + channel + ": " + e.getMessage());
		}
	}
	
	private void handleEnablePremium(DataInputStream in) throws Exception {
		// Expects the username first and then the UUID as text; a malformed UUID throws
		// IllegalArgumentException before the cache or database is touched.
		String username = in.readUTF();
		String uuidString = in.readUTF();
		UUID mojangUuid = UUID.fromString(uuidString);
		
		// The cache is marked first, so if the database write below fails, join throws a
		// CompletionException and the cache still holds the name.
		cacheManager.markAsPremium(username, mojangUuid);
		
		if (premiumManager != null) {
			// join blocks this event handler until the write finishes.
			premiumManager.setPremium(username, mojangUuid, true).join();
			logger.info("[Premium] Saved to local DB: " + username + " (UUID: " + mojangUuid + ")");
		} else {
			logger.warn("[Premium] premiumManager is null, data only in cache");
		}
	}
	
	private void handleRequestEnablePremium(DataInputStream in) throws Exception {
		// The payload carries only a name; enablePremium fetches the UUID from Mojang itself.
		String username = in.readUTF();
		logger.info("[Premium] Received proxy enable request for " + username);
		
		if (premiumManager == null) {
			logger.error("[Premium] premiumManager is not initialized; cannot process request-enable-premium");
			return;
		}
		
		// The result is not joined, so the handler returns before the lookup finishes, and a false
		// result is logged only by PremiumManager.
		premiumManager.enablePremium(username).whenComplete((result, ex) -> {
			if (ex != null) {
				logger.error("[Premium] Failed to enable premium for " + username + ": " + ex.getMessage());
			} else if (Boolean.TRUE.equals(result)) {
				logger.info("[Premium] Proxy premium enabled for " + username);
			}
		});
	}
	
	private void handleDisablePremium(DataInputStream in) throws Exception {
		String username = in.readUTF();
		// The cache entry is cleared even when premiumManager is null, and in that case the
		// database stays as it is.
		cacheManager.clearPremium(username);
		
		if (premiumManager != null) {
			premiumManager.setPremium(username, null, false).join();
			logger.info("[Premium] Removed from local DB: " + username);
		}
	}
	
	private void handleBackendPing(DataInputStream in, PluginMessageEvent event) throws Exception {
		String uuidString = in.readUTF();
		// Reads the UUID first and then the player name, the same order echoed back in the pong.
		String playerName = in.readUTF();
		
		UUID uuid = UUID.fromString(uuidString);
		logger.info("[Verify] Received ping from backend for player: " + playerName + " (" + uuid + ")");
		
		// The player is looked up by UUID; the name is used only in logs and in the reply.
		Optional<Player> playerOpt = server.getPlayer(uuid);
		if (playerOpt.isPresent()) {
			Player player = playerOpt.get();
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(baos);
			out.writeUTF("pong");
			// The UUID string is echoed exactly as received rather than re-formatted from the
			// parsed value.
			out.writeUTF(uuidString);
			out.writeUTF(playerName);
			
			// The pong goes to the server the player is on now, which is not necessarily the
			// connection that sent the ping; if he is on none, nothing is sent.
			player.getCurrentServer().ifPresent(serverConnection -> {
				serverConnection.sendPluginMessage(verifyChannel, baos.toByteArray());
				logger.info("[Verify] Sent pong to backend for " + playerName + " - CraftersLogin proxy plugin verified");
			});
		} else {
			logger.warn("[Verify] Player not found for ping response: " + playerName);
		}
	}
}
