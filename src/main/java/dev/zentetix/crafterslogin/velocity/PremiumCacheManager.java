package dev.zentetix.crafterslogin.velocity;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Manages in-memory cache of premium players (username-based)
 * Used for quick lookups without database queries
 */
public class PremiumCacheManager {
	
	// Store premium players by lowercase, trimmed username
	private final ConcurrentHashMap.KeySetView<String, Boolean> premiumPlayers = 
		ConcurrentHashMap.newKeySet();
	
	/**
	 * Mark a player as premium in cache
	 * @param username Player username
	 * @param mojangUuid Mojang UUID (may be null)
	 */
	public void markAsPremium(String username, UUID mojangUuid) {
		if (username == null || username.isBlank()) return;
		
		// Store by lowercase username for easy lookup
		premiumPlayers.add(username.toLowerCase().trim());
	}
	
	/**
	 * Check if player is marked as premium in cache
	 * @param username Player username
	 * @return true if in cache
	 */
	public boolean isPremium(String username) {
		if (username == null || username.isBlank()) return false;
		return premiumPlayers.contains(username.toLowerCase().trim());
	}
	
	/**
	 * Remove player from premium cache
	 * @param username Player username
	 */
	public void clearPremium(String username) {
		if (username == null || username.isBlank()) return;
		premiumPlayers.remove(username.toLowerCase().trim());
	}
	
	/**
	 * Clear all premium data from cache
	 */
	public void clearAll() {
		premiumPlayers.clear();
	}
}
