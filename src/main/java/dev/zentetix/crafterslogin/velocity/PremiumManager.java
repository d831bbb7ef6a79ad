/*
 * Reads and writes per-username premium flags in the premium_users table through VelocityDatabase,
 * with a Mojang lookup deciding whether enabling is allowed. Database work runs inside supplyAsync
 * or runAsync, so callers get futures and must join or chain them. Usernames are stored and looked
 * up in lower case, so case differences match but surrounding spaces do not. enablePremium chains
 * the Mojang lookup into setPremium, and disablePremium calls setPremium directly with a null
 * UUID.
 */
package dev.zentetix.crafterslogin.velocity;

import dev.zentetix.crafterslogin.libs.slf4j.Logger;
import dev.zentetix.crafterslogin.utils.MojangAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

public class PremiumManager {
	
	private final VelocityDatabase database;
	private final MojangAPI mojangAPI;
	private final Logger logger;
	
	public PremiumManager(VelocityDatabase database, MojangAPI mojangAPI, Logger logger) {
		this.database = database;
		this.mojangAPI = mojangAPI;
		this.logger = logger;
	}
	
	/**
	 * Resolves to false both when no row exists and when a SQLException is caught; a null username
	 * throws inside the task and completes the future exceptionally instead.
	 */
	public CompletableFuture<Boolean> isPremiumEnabled(String username) {
		return CompletableFuture.supplyAsync(() -> {
			String sql = "SELECT enabled FROM premium_users WHERE username = ?";
			try {
				// With H2Database the try-with-resources closes the shared connection, and its
				// getConnection opens a new one on the next call.
				try (Connection conn = database.getConnection();
					 PreparedStatement stmt = conn.prepareStatement(sql)) {
					stmt.setString(1, username.toLowerCase());
					ResultSet rs = stmt.executeQuery();
					if (rs.next()) {
						return rs.getBoolean("enabled");
					}
				}
			} catch (SQLException e) {
				logger.error("[Premium] Error checking premium status from DB: " + e.getMessage());
			}
			return false;
		});
	}
	
	public CompletableFuture<Boolean> enablePremium(String username) {
		// An empty Optional from the lookup means no Mojang account, and the method returns false
		// without touching the database. exceptionally below covers only the save, so a failed
		// lookup leaves the returned future failed.
		return mojangAPI.getUUID(username).thenCompose(mojangUuidOpt -> {
			if (mojangUuidOpt.isEmpty()) {
				logger.info("[Premium] Rejected - " + username + " is not a premium Mojang account");
				return CompletableFuture.completedFuture(false);
			}
			
			UUID mojangUuid = mojangUuidOpt.get();
			return setPremium(username, mojangUuid, true).thenApply(v -> {
				logger.info("[Premium] Enabled for " + username + " (Mojang UUID: " + mojangUuid + ")");
				return true;
			}).exceptionally(e -> {
				logger.error("Error enabling premium: " + e.getMessage());
				return false;
			});
		});
	}
	
	public CompletableFuture<Boolean> disablePremium(String username) {
		// The row is kept with enabled set to false and mojang_uuid set to NULL; getMojangUUID
		// then finds nothing for that name.
		return setPremium(username, null, false).thenApply(v -> {
			logger.info("[Premium] Disabled premium for " + username);
			return true;
		}).exceptionally(e -> {
			logger.error("Error disabling premium for " + username, e);
			return false;
		});
	}
	
	public CompletableFuture<Optional<UUID>> getMojangUUID(String username) {
		return CompletableFuture.supplyAsync(() -> {
			// Only rows with enabled = 1 count. A stored string that is not a valid UUID makes
			// UUID.fromString throw, which completes the future exceptionally rather than
			// returning empty.
			try (Connection conn = database.getConnection();
				 PreparedStatement stmt = conn.prepareStatement(
					 "SELECT mojang_uuid FROM premium_users WHERE username = ? AND enabled = 1")) {
				
				stmt.setString(1, username.toLowerCase());
				
				try (ResultSet rs = stmt.executeQuery()) {
					if (rs.next()) {
						String uuidStr = rs.getString("mojang_uuid");
						if (uuidStr != null && !uuidStr.isEmpty()) {
							return Optional.of(UUID.fromString(uuidStr));
						}
					}
				}
			} catch (SQLException e) {
				logger.error("Error getting Mojang UUID: " + e.getMessage());
			}
			return Optional.empty();
		});
	}
	
	public void createTable() {
		// IF NOT EXISTS leaves an existing premium_users table, such as the one
		// H2Database.createTables makes, exactly as it is. SQL errors are only logged.
		try (Connection conn = database.getConnection();
			 PreparedStatement stmt = conn.prepareStatement(
				 "CREATE TABLE IF NOT EXISTS premium_users (" +
				 "username TEXT PRIMARY KEY," +
				 "mojang_uuid TEXT," +
				 "enabled INTEGER DEFAULT 0," +
				 "updated_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP)")) {
			
			stmt.execute();
			
			try (PreparedStatement idx = conn.prepareStatement(
					"CREATE INDEX IF NOT EXISTS idx_premium ON premium_users(enabled)")) {
				idx.execute();
			}
			
			logger.info("[Premium] Database table ready");
		} catch (SQLException e) {
			logger.error("Error creating table: " + e.getMessage());
		}
	}
	
	public CompletableFuture<Void> setPremium(String username, UUID mojangUuid, boolean enabled) {
		return CompletableFuture.runAsync(() -> {
			// MERGE INTO ... KEY(username) inserts a new row or overwrites the row with the same
			// lowercased name, so repeated calls never create duplicates.
			try (Connection conn = database.getConnection();
				 PreparedStatement stmt = conn.prepareStatement(
					 "MERGE INTO premium_users (username, mojang_uuid, enabled, updated_at) " +
					 "KEY(username) VALUES (?, ?, ?, CURRENT_TIMESTAMP)")) {
				
				stmt.setString(1, username.toLowerCase());
				if (mojangUuid != null) {
					stmt.setString(2, mojangUuid.toString());
				} else {
					stmt.setNull(2, java.sql.Types.VARCHAR);
				}
				// enabled is written as 1 or 0 so that getMojangUUID's enabled = 1 test and
				// rs.getBoolean both read it back.
				stmt.setInt(3, enabled ? 1 : 0);
				stmt.executeUpdate();
				logger.debug("[Premium] Saved to DB: " + username + " enabled=" + enabled);
			} catch (SQLException e) {
				logger.error("Error saving premium status: " + e.getMessage());
				// Rethrowing makes the returned future complete exceptionally; enablePremium and
				// disablePremium turn that into false, and a join rethrows it.
				throw new CompletionException(e);
			}
		});
	}
}
