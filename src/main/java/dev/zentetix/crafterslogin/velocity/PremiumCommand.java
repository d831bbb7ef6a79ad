/*
 * Runs the premium command on the proxy. A console or other non-player source uses "disable
 * <name>" to switch off a stored premium flag and kick that player if online. A player who runs it
 * has his own status checked and, if not yet premium, enabled after a Mojang account lookup.
 * Replies run on the futures' completion threads, and every text comes from the nested messages
 * map by dotted path with ampersand colour codes.
 */
package dev.zentetix.crafterslogin.velocity;

import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;

import dev.zentetix.crafterslogin.libs.slf4j.Logger;

import java.util.Map;
import java.util.Optional;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

public class PremiumCommand implements SimpleCommand {
	
	private final PremiumManager premiumManager;
	private final Logger logger;
	private final ProxyServer server;
	private final Map<String, Object> messages;
	
	public PremiumCommand(PremiumManager premiumManager, Logger logger, ProxyServer server, Map<String, Object> messages) {
		this.premiumManager = premiumManager;
		this.logger = logger;
		this.server = server;
		this.messages = messages;
	}
	
	@Override
	public void execute(Invocation invocation) {
		CommandSource source = invocation.source();
		String[] args = invocation.arguments();
		
		// Only non-player sources reach handleDisable; a player who types "disable <name>" just
		// sees the disable help line. A player typing "disable" with no name has one argument, so
		// he falls through to the enable flow below.
		if (args.length >= 2 && args[0].equalsIgnoreCase("disable")) {
			if (!(source instanceof Player)) {
				handleDisable(source, args[1]);
				return;
			}
			source.sendMessage(msg("premium.command.help-disable"));
			return;
		}
		
		// The pattern binds player for the async callbacks; other non-player sources with any
		// other arguments get the three help lines.
		if (!(source instanceof Player player)) {
			source.sendMessage(msg("premium.command.help-header"));
			source.sendMessage(msg("premium.command.help-enable"));
			source.sendMessage(msg("premium.command.help-disable"));
			return;
		}
		
		// If the returned future fails, thenAccept skips its callback and the player receives no
		// reply.
		premiumManager.isPremiumEnabled(player.getUsername())
			.thenAccept(isPremium -> {
				if (isPremium) {
					player.sendMessage(msg("premium.command.already-enabled"));
					player.sendMessage(msg("premium.command.reconnect-official"));
					return;
				}
				
				player.sendMessage(msg("premium.command.verifying"));
				
				// enablePremium yields false both when Mojang knows no account for the name and
				// when the database write fails.
				premiumManager.enablePremium(player.getUsername()).thenAccept(success -> {
					if (success) {
						player.sendMessage(msg("premium.command.enabled"));
						player.sendMessage(msg("premium.command.enabled-detail"));
						player.sendMessage(msg("premium.command.enabled-auto-login"));
						logger.info("[Premium] " + player.getUsername() + " activated premium mode");
					} else {
						player.sendMessage(msg("premium.command.enable-failed"));
						player.sendMessage(msg("premium.command.enable-failed-detail"));
					}
				});
			});
	}
	
	private void handleDisable(CommandSource source, String targetName) {
		premiumManager.disablePremium(targetName).thenAccept(success -> {
			if (success) {
				// replaceText swaps each literal {player} in the configured text for the name as
				// typed, so "&a{player} disabled" becomes "&aSteve disabled" for Steve.
				source.sendMessage(msg("premium.command.disable-success")
					.replaceText(builder -> builder.matchLiteral("{player}").replacement(targetName)));
				
				// Looks the player up by name; the kick happens only if he is online on this proxy
				// right now.
				Optional<Player> target = server.getPlayer(targetName);
				target.ifPresent(player -> 
					player.disconnect(msg("premium.command.disable-kick")));
				
				logger.info("[Premium] Console disabled premium for " + targetName);
			} else {
				source.sendMessage(msg("premium.command.disable-failed")
					.replaceText(builder -> builder.matchLiteral("{player}").replacement(targetName)));
			}
		});
	}
	
	/**
	 * Walks the map one key per dotted part: "premium.command.enabled" reads
	 * messages["premium"]["command"]["enabled"]. A missing key or a non-map in between returns
	 * defaultValue, and the final value is turned into text with toString.
	 */
	private String getMessage(String path, String defaultValue) {
		Object current = messages;
		for (String part : path.split("\\.")) {
			if (!(current instanceof Map)) return defaultValue;
			current = ((Map<?, ?>) current).get(part);
			if (current == null) return defaultValue;
		}
		return current.toString();
	}
	
	private Component msg(String path) {
		// With an empty default, a missing key yields an empty component; "&a" and similar codes
		// become colours.
		return LegacyComponentSerializer.legacyAmpersand().deserialize(getMessage(path, ""));
	}
}
