package dev.zentetix.crafterslogin.velocity;

import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.LoginEvent;
import com.velocitypowered.api.event.connection.PreLoginEvent;
import com.velocitypowered.api.event.player.ServerConnectedEvent;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.messages.ChannelIdentifier;

import dev.zentetix.crafterslogin.libs.slf4j.Logger;
import dev.zentetix.crafterslogin.utils.MojangAPI;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

/**
 * Handles premium player login events
 * Forces online-mode authentication for whitelisted premium players
 * IMPORTANTE: Este listener usa PreLoginEvent para verificar ANTES de que se pida password
 */
public class PremiumLoginListener {
	
	private final PremiumManager premiumManager;
	private final PremiumCacheManager cacheManager;
	private final Logger logger;
	private final ChannelIdentifier premiumChannel;
	private final Map<String, Object> messages;
	
	public PremiumLoginListener(PremiumManager premiumManager, PremiumCacheManager cacheManager, MojangAPI mojangAPI, Logger logger, ChannelIdentifier premiumChannel, Map<String, Object> messages) {
		this.premiumManager = premiumManager;
		this.cacheManager = cacheManager;
		this.logger = logger;
		this.premiumChannel = premiumChannel;
		this.messages = messages;
	}
	
	/**
	 * PreLoginEvent se ejecuta ANTES de que se decida el modo de autenticación.
	 * Aquí forzamos online-mode para premium players.
	 */
	@Subscribe
	public void onPreLogin(PreLoginEvent event) {
		String username = event.getUsername();
		
		if (premiumManager == null) {
			logger.debug("[PreLogin] " + username + " - no database, skipping premium check");
			return;
		}
		
		try {
			// Verificar SOLO si el jugador está marcado como premium en BD (máximo 5 segundos)
			boolean isPremiumEnabled = premiumManager.isPremiumEnabled(username)
				.orTimeout(5, TimeUnit.SECONDS)
				.join();
			
			logger.info("[PreLogin] {} → isPremiumEnabled from DB: {}", username, isPremiumEnabled);
			
			if (isPremiumEnabled) {
				// ✅ Jugador premium en BD: FORZAR online-mode INMEDIATAMENTE
				logger.info("[PreLogin] ✅ PREMIUM DETECTED - Forcing online-mode authentication for {}", username);
				cacheManager.markAsPremium(username, null);
				event.setResult(PreLoginEvent.PreLoginComponentResult.forceOnlineMode());
			} else {
				logger.debug("[PreLogin] {} → not premium in DB, allowing password authentication", username);
			}
			
		} catch (Exception e) {
			logger.error("[PreLogin] Error checking premium status for {}", username, e);
		}
	}
	
	@Subscribe
	public void onLogin(LoginEvent event) {
		Player player = event.getPlayer();
		String username = player.getUsername();
		
		try {
			if (premiumManager == null) {
				// Sin BD: permitir login normal
				logger.debug("[Login] " + username + " - no database, allowing normal login");
				return;
			}
			
			// Verificar por username
			boolean isPremiumEnabled = premiumManager.isPremiumEnabled(username).join();
			
			if (isPremiumEnabled) {
				// ✅ Jugador premium autorizado en BASE DE DATOS
				if (player.isOnlineMode()) {
					logger.info("[Login] {} authenticated as PREMIUM (UUID: {})", username, player.getUniqueId());
					cacheManager.markAsPremium(username, player.getUniqueId());
				} else {
					// Premium pero NO en online-mode - ERROR
					logger.warn("[Login] {} is premium but NOT in online-mode! Disconnecting.", username);
					player.disconnect(deserialize(getMessage("proxy.premium.auth-failed", "")));
				}
			} else {
				// Jugador no-premium: permitir login normal
				logger.debug("[Login] {} - non-premium player", username);
			}
		} catch (Exception e) {
			logger.error("[Login] Error in login handler for {}", username, e);
		}
	}

	private String getMessage(String path, String defaultValue) {
		Object current = messages;
		for (String part : path.split("\\.")) {
			if (!(current instanceof Map)) return defaultValue;
			current = ((Map<?, ?>) current).get(part);
			if (current == null) return defaultValue;
		}
		return current.toString();
	}

	private Component deserialize(String message) {
		return LegacyComponentSerializer.legacyAmpersand().deserialize(message);
	}
	
	/**
	 * Send plugin message to backend server indicating premium auth status
	 */
	@Subscribe
	public void onServerConnected(ServerConnectedEvent event) {
		Player player = event.getPlayer();
		
		// Only send message if player authenticated in online-mode
		if (player.isOnlineMode()) {
			try {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(baos);
				
				// Message format:
				// String: "premium-auth"
				// String: player UUID
				out.writeUTF("premium-auth");
				out.writeUTF(player.getUniqueId().toString());
				
				// Send to backend, once the player is on it: during this event he is on no server
				// yet, and a backend without a player takes no message
				CompletableFuture.delayedExecutor(200L, TimeUnit.MILLISECONDS)
						.execute(() -> event.getServer().sendPluginMessage(premiumChannel, baos.toByteArray()));
				logger.debug("[Premium] Notified backend about premium auth for " + player.getUsername());
			} catch (Exception e) {
				logger.error("[Premium] Error sending plugin message", e);
			}
		}
	}
}
