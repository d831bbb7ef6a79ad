/*
 * Answers a logged-in player who wants to leave premium mode. The command changes nothing itself;
 * for a premium account it prints that an admin is needed and shows the admin command with the
 * player's name. The account lookup runs directly in the command call.
 */
package dev.zentetix.crafterslogin.commands;

import dev.zentetix.crafterslogin.CraftersLogin;
import dev.zentetix.crafterslogin.database.DatabaseManager;
import dev.zentetix.crafterslogin.managers.MessageManager;
import dev.zentetix.crafterslogin.models.PlayerAccount;

import java.sql.SQLException;
import java.util.Optional;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class OfflineCommand implements CommandExecutor {
    
    private final CraftersLogin plugin;
    private final MessageManager messages;
    private final DatabaseManager database;
    
    public OfflineCommand(CraftersLogin plugin) {
        this.plugin = plugin;
        this.messages = plugin.getMessageManager();
        this.database = plugin.getDatabase();
    }
    
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        
        if (!(sender instanceof Player)) {
            sender.sendMessage(messages.getMessage("admin.no-console"));
            return true;
        }
        
        Player player = (Player) sender;

        // Only logged-in players get an answer; others see the login prompt, sent here with the
        // prefix.
        if (!plugin.isAuthenticated(player.getUniqueId())) {
            player.sendMessage(messages.getMessage("login.prompt", "player", player.getName()));
            return true;
        }

        try {
            Optional<PlayerAccount> accountOpt = database.getAccountByUsername(player.getName());
            
            // A missing account and a non-premium account get the same not-premium reply.
            if (accountOpt.isEmpty() || !accountOpt.get().isPremium()) {
                player.sendMessage(messages.getMessageNoPrefix("offline.not-premium"));
                return true;
            }
            
            player.sendMessage(messages.getMessageNoPrefix("offline.admin-required"));
            player.sendMessage(messages.getMessageNoPrefix("offline.admin-command", "player", player.getName()));
            
        } catch (SQLException e) {
            // A database failure gets its own offline error message and is not logged.
            player.sendMessage(messages.getMessageNoPrefix("offline.error"));
        }
        
        return true;
    }
}
