/*
 * Lets a logged-in player replace their password with old, new and confirm arguments. The main
 * thread checks the sender type, the login state and the argument count. An async task then loads
 * the account by name, verifies the old hash, and checks the confirmation, the length limits and
 * an optional regex. It then asks the breached-password service. Only when every check passes is
 * the new hash written, the player's authenticated flag and session removed, and the player kicked
 * so the next join needs the new password. Every reply is sent through runTask back on the main
 * thread.
 */
package dev.zentetix.crafterslogin.commands;

import dev.zentetix.crafterslogin.CraftersLogin;
import dev.zentetix.crafterslogin.database.DatabaseManager;
import dev.zentetix.crafterslogin.managers.MessageManager;
import dev.zentetix.crafterslogin.models.PlayerAccount;
import dev.zentetix.crafterslogin.utils.PasswordUtils;

import java.sql.SQLException;
import java.util.Optional;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class ChangePasswordCommand implements CommandExecutor {

    private final CraftersLogin plugin;
    private final DatabaseManager database;
    private final MessageManager messages;

    /**
     * The database and message manager are read from the plugin once here and kept in final
     * fields, so this command keeps using those instances for its whole life.
     */
    public ChangePasswordCommand(CraftersLogin plugin) {
        this.plugin = plugin;
        this.database = plugin.getDatabase();
        this.messages = plugin.getMessageManager();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label,
                             String[] args) {

        // Console senders have no account or UUID, so they are refused before any other check.
        if (!(sender instanceof Player player)) {
            sender.sendMessage(messages.getMessage("admin.no-console"));
            return true;
        }

        // Changing a password requires an active login; a player who is not authenticated just
        // gets the login prompt again.
        if (!plugin.isAuthenticated(player.getUniqueId())) {
            player.sendMessage(messages.getMessageNoPrefix("login.prompt", "player", player.getName()));
            return true;
        }

        // Exactly three arguments are needed; for example, giving only two shows the usage
        // message.
        if (args.length != 3) {
            player.sendMessage(messages.getMessageNoPrefix("changepassword.usage"));
            return true;
        }

        // The arguments are copied into locals so the async lambdas below can capture them.
        String oldPassword = args[0];
        String newPassword = args[1];
        String confirmPassword = args[2];

        // The lookup and hashing run off the main thread, so the command returns true at once and
        // the result arrives later as a message.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                Optional<PlayerAccount> accountOpt = database.getAccountByUsername(player.getName());

                if (accountOpt.isEmpty()) {
                    Bukkit.getScheduler().runTask(plugin,
                            () -> player.sendMessage(messages.getMessageNoPrefix("login.not-registered")));
                    return;
                }

                PlayerAccount account = accountOpt.get();

                // The old password is checked before anything about the new one, so a wrong old
                // password is reported even if the new pair would also fail.
                if (!PasswordUtils.verifyPassword(oldPassword, account.getPassword())) {
                    Bukkit.getScheduler().runTask(plugin,
                            () -> player.sendMessage(messages.getMessageNoPrefix("changepassword.wrong-old-password")));
                    return;
                }

                // Confirmation is an exact, case-sensitive string comparison.
                if (!newPassword.equals(confirmPassword)) {
                    Bukkit.getScheduler().runTask(plugin,
                            () -> player.sendMessage(messages.getMessageNoPrefix("register.password-mismatch")));
                    return;
                }

                // Limits are read from config on every use, so config edits apply without
                // rebuilding the command. With the defaults of 6 and 32, a 5-character password is
                // too short, a 33-character one is too long, and lengths 6 to 32 pass.
                int minLen = plugin.getConfig().getInt("password.min-length", 6);
                int maxLen = plugin.getConfig().getInt("password.max-length", 32);
                String regex = plugin.getConfig().getString("password.strength-regex", "");

                if (newPassword.length() < minLen) {
                    Bukkit.getScheduler().runTask(plugin,
                            () -> player.sendMessage(messages.getMessageNoPrefix("register.password-too-short", "min", String.valueOf(minLen))));
                    return;
                }
                if (newPassword.length() > maxLen) {
                    Bukkit.getScheduler().runTask(plugin,
                            () -> player.sendMessage(messages.getMessageNoPrefix("register.password-too-long", "max", String.valueOf(maxLen))));
                    return;
                }
                // An empty regex turns the strength rule off; String.matches requires the whole
                // password to match the pattern, not just part of it.
                if (!regex.isEmpty() && !newPassword.matches(regex)) {
                    Bukkit.getScheduler().runTask(plugin,
                            () -> player.sendMessage(messages.getMessageNoPrefix("register.password-too-simple")));
                    return;
                }

                // The breach check completes later; the update happens only in its callback, and
                // only when the result is not compromised.
                plugin.getHibpService().isPasswordCompromised(newPassword).thenAccept(compromised -> {
                    if (compromised) {
                        Bukkit.getScheduler().runTask(plugin, () -> {
                            player.sendMessage(messages.getMessageNoPrefix("register.password-compromised", "password", "A leaked password was detected! Please choose a safer one."));
                        });
                        return;
                    }

                    try {
                        // Without config values, hashing uses BCRYPT with 10 rounds.
                        String algorithm = plugin.getConfig().getString("password.algorithm", "BCRYPT");
                        int bcryptRounds = plugin.getConfig().getInt("password.bcrypt-rounds", 10);
                        String hashedPassword = PasswordUtils.hashPassword(newPassword, algorithm, bcryptRounds);
                        account.setPassword(hashedPassword);

                        database.updateAccount(account);

                        // The auth flag and session are cleared before the kick task is queued, so
                        // the player is already not logged in and has no session when the kick
                        // lands.
                        plugin.removeAuthenticated(player.getUniqueId());
                        plugin.getSessionManager().removeSession(player.getUniqueId());

                        Bukkit.getScheduler().runTask(plugin, () -> {
                            player.sendMessage(messages.getMessageNoPrefix("changepassword.success"));
                            player.kickPlayer(messages.getMessageNoPrefix("changepassword.kick-message"));
                        });

                    } catch (SQLException e) {
                        // This handler covers only the update inside the breach callback; the
                        // outer handler covers the first lookup, and both log the error and send
                        // the generic error message.
                        plugin.getLogger().severe("Database error: " + e.getMessage());
                        Bukkit.getScheduler().runTask(plugin,
                                () -> player.sendMessage(messages.getMessageNoPrefix("errors.generic")));
                    }
                });

            } catch (SQLException e) {
                plugin.getLogger().severe("Database error: " + e.getMessage());
                Bukkit.getScheduler().runTask(plugin,
                        () -> player.sendMessage(messages.getMessageNoPrefix("errors.generic")));
            }
        });

        return true;
    }
}
