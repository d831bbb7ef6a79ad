/*
 * Deletes the sender's own account once the password they typed matches the stored one. Console
 * senders and any argument count other than one are refused straight away. The lookup, password
 * check, deletion and session removal run in an async task, and the flag change, reply and kick go
 * back to the main thread. The account is deleted before the session is removed, so if
 * deleteAccount throws, both stay in place and only a generic error is shown.
 */
package dev.zentetix.crafterslogin.commands;

import dev.zentetix.crafterslogin.CraftersLogin;
import dev.zentetix.crafterslogin.database.DatabaseManager;
import dev.zentetix.crafterslogin.managers.MessageManager;
import dev.zentetix.crafterslogin.managers.SessionManager;
import dev.zentetix.crafterslogin.models.PlayerAccount;
import dev.zentetix.crafterslogin.utils.PasswordUtils;

import java.sql.SQLException;
import java.util.Optional;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class UnregisterCommand implements CommandExecutor {

    private final CraftersLogin plugin;
    private final DatabaseManager database;
    private final MessageManager messages;
    private final SessionManager sessionManager;

    public UnregisterCommand(CraftersLogin plugin) {
        this.plugin = plugin;
        this.database = plugin.getDatabase();
        this.messages = plugin.getMessageManager();
        this.sessionManager = plugin.getSessionManager();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(messages.getMessage("admin.no-console"));
            return true;
        }

        Player player = (Player) sender;

        // The password must be exactly one argument, so a password containing spaces cannot be
        // entered here.
        if (args.length != 1) {
            player.sendMessage(messages.getMessage("unregister.usage"));
            return true;
        }

        String password = args[0];

        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                // Looks the account up by UUID, so a name change does not affect it.
                Optional<PlayerAccount> accountOpt = database.getAccountByUuid(player.getUniqueId());

                if (accountOpt.isEmpty()) {
                    Bukkit.getScheduler().runTask(plugin,
                            () -> player.sendMessage(messages.getMessage("login.not-registered")));
                    return;
                }

                PlayerAccount account = accountOpt.get();

                // Checks the typed password against the stored value through PasswordUtils; on a
                // mismatch nothing is deleted.
                if (!PasswordUtils.verifyPassword(password, account.getPassword())) {
                    Bukkit.getScheduler().runTask(plugin,
                            () -> player.sendMessage(messages.getMessage("unregister.wrong-password")));
                    return;
                }

                database.deleteAccount(player.getUniqueId());
                sessionManager.removeSession(player.getUniqueId());

                // The authenticated flag and the kick change live server state, so they run on the
                // main thread after the database work is done.
                Bukkit.getScheduler().runTask(plugin, () -> {
                    plugin.removeAuthenticated(player.getUniqueId());
                    player.sendMessage(messages.getMessage("unregister.success"));
                    // The success message is sent just before the kick, and the kick screen shows
                    // its own text without the prefix.
                    player.kickPlayer(messages.getMessageNoPrefix("unregister.kick-message"));
                });

            } catch (SQLException e) {
                // Logs only the exception message; the player gets the generic error without the
                // prefix.
                plugin.getLogger().severe("Database error: " + e.getMessage());
                Bukkit.getScheduler().runTask(plugin,
                        () -> player.sendMessage(messages.getMessageNoPrefix("errors.generic")));
            }
        });

        return true;
    }
}
