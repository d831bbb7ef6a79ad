/*
 * Handles /recovery, which lets a logged-in player link an email, lets any sender request a
 * recovery PIN that is mailed to an account's linked email, and lets a player redeem that PIN to
 * set a new password. onCommand dispatches on the first argument to one of three handlers. Each
 * handler checks arguments and sender on the calling thread, then runs database reads and writes
 * in an asynchronous scheduler task. The PIN is generated and later checked by the plugin's
 * recovery manager using the username, so a request must come before a confirm for the same name.
 * A successful confirm also creates a session, marks the player authenticated and restores
 * inventory and visibility back on the main thread.
 */
package dev.zentetix.crafterslogin.commands;

import at.favre.lib.crypto.bcrypt.BCrypt;

import dev.zentetix.crafterslogin.CraftersLogin;
import dev.zentetix.crafterslogin.models.PlayerAccount;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class RecoveryCommand implements CommandExecutor, TabCompleter {

    private final CraftersLogin plugin;
    private static final Pattern EMAIL_PATTERN = Pattern.compile("^[A-Za-z0-9+_.-]+@(.+)$");

    public RecoveryCommand(CraftersLogin plugin) {
        this.plugin = plugin;
    }

    /**
     * Every path returns true, so Bukkit never falls back to printing the usage from the plugin
     * description; unknown subcommands get sendUsage instead.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 0) {
            sendUsage(sender);
            return true;
        }

        // Only the subcommand is lower-cased, so SET and set dispatch the same way while the
        // email, username and code arguments keep their original case.
        String subCommand = args[0].toLowerCase();

        switch (subCommand) {
            case "set" -> handleSetEmail(sender, args);
            case "request" -> handleRequest(sender, args);
            case "confirm" -> handleConfirm(sender, args);
            default -> sendUsage(sender);
        }

        return true;
    }

    /**
     * Only an authenticated player can link an email. The account is looked up by the player's
     * current name, and if none exists nothing is written and no reply is sent.
     */
    private void handleSetEmail(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage("Only players can set their email.");
            return;
        }

        if (!plugin.isAuthenticated(player.getUniqueId())) {
            player.sendMessage(plugin.getMessageManager().getMessage("recovery.must-be-logged-in"));
            return;
        }

        if (args.length < 2) {
            player.sendMessage(plugin.getMessageManager().colorize("&cUsage: /recovery set <email>"));
            return;
        }

        String email = args[1];
        if (!EMAIL_PATTERN.matcher(email).matches()) {
            player.sendMessage(plugin.getMessageManager().getMessage("recovery.invalid-email"));
            return;
        }

        // The account lookup and update run off the main thread, and both the success and error
        // replies are sent from inside this async task.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                Optional<PlayerAccount> accountOpt = plugin.getDatabase().getAccountByUsername(player.getName());
                if (accountOpt.isPresent()) {
                    PlayerAccount account = accountOpt.get();
                    account.setEmail(email);
                    plugin.getDatabase().updateAccount(account);
                    player.sendMessage(plugin.getMessageManager().getMessage("recovery.email-set"));
                }
            } catch (SQLException e) {
                player.sendMessage(plugin.getMessageManager().getMessage("admin.error"));
            }
        });
    }

    /**
     * Accepts any sender, including the console, and any username. Replies not-registered when no
     * account exists, no-email-linked when the email is null or empty, and otherwise issues a PIN
     * and mails it.
     */
    private void handleRequest(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage(plugin.getMessageManager().colorize("&cUsage: /recovery request <username>"));
            return;
        }

        String username = args[1];

        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                Optional<PlayerAccount> accountOpt = plugin.getDatabase().getAccountByUsername(username);
                if (accountOpt.isEmpty()) {
                    sender.sendMessage(plugin.getMessageManager().getMessage("login.not-registered"));
                    return;
                }

                PlayerAccount account = accountOpt.get();
                if (account.getEmail() == null || account.getEmail().isEmpty()) {
                    sender.sendMessage(plugin.getMessageManager().getMessage("recovery.no-email-linked"));
                    return;
                }

                // A PIN is generated only after both checks pass, so unregistered names and
                // accounts without an email never receive one.
                String pin = plugin.getRecoveryManager().generateRecoveryPin(username);
                
                // The HTML body embeds the username and PIN, along with the exact confirm command
                // the player should type in game.
                String html = "<h2>CraftersLogin - Password Recovery</h2>" +
                              "<p>Hello <b>" + username + "</b>,</p>" +
                              "<p>You requested a password reset. Your recovery PIN is:</p>" +
                              "<h3>" + pin + "</h3>" +
                              "<p>Use this command in-game to reset your password:</p>" +
                              "<p><code>/recovery confirm " + pin + " <new_password></code></p>" +
                              "<p><i>If you didn't request this, ignore this email.</i></p>";

                // No result from the mailer is awaited, so email-sent is reported as soon as this
                // call returns.
                plugin.getMailerService().sendEmailAsync(account.getEmail(), "Minecraft Password Recovery", html);
                sender.sendMessage(plugin.getMessageManager().getMessage("recovery.email-sent"));

            } catch (SQLException e) {
                sender.sendMessage(plugin.getMessageManager().getMessage("admin.error"));
            }
        });
    }

    /**
     * Checks run in this order: argument count, player sender, minimum length, then PIN validity.
     * Only after all of them pass is the new password hashed and stored. The PIN is checked
     * against the sender's own name, so it must be redeemed by the player it was requested for.
     */
    private void handleConfirm(CommandSender sender, String[] args) {
        if (args.length < 3) {
            sender.sendMessage(plugin.getMessageManager().colorize("&cUsage: /recovery confirm <code> <new_password>"));
            return;
        }

        if (!(sender instanceof Player player)) {
            sender.sendMessage("Only players can confirm recovery.");
            return;
        }

        String code = args[1];
        String newPassword = args[2];

        // Validate password length
        if (plugin.getConfig().getBoolean("security.password-complexity.enabled", true)) {
            // Only length is enforced here, with a default of 8 when the setting is missing; e.g.
            // "abc123" (6 chars) is rejected, and with complexity disabled no length check runs.
            int minLen = plugin.getConfig().getInt("security.password-complexity.min-length", 8);
            if (newPassword.length() < minLen) {
                player.sendMessage(plugin.getMessageManager().getMessage("register.password-too-simple"));
                return;
            }
        }

        // The PIN is consulted only after the length test passes, so a too-short password never
        // reaches the recovery manager.
        if (!plugin.getRecoveryManager().validateRecoveryPin(player.getName(), code)) {
            player.sendMessage(plugin.getMessageManager().getMessage("recovery.invalid-code"));
            return;
        }

        // Hash and update password
        String hashed = BCrypt.withDefaults().hashToString(12, newPassword.toCharArray());

        // The cost-12 hash is computed on the calling thread before scheduling. The async task
        // then stores it on the account found by the player's name.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                Optional<PlayerAccount> accountOpt = plugin.getDatabase().getAccountByUsername(player.getName());
                if (accountOpt.isPresent()) {
                    PlayerAccount account = accountOpt.get();
                    account.setPassword(hashed);
                    plugin.getDatabase().updateAccount(account);

                    // Session creation, authentication and inventory restore are scheduled back
                    // onto the main server thread, and only when an account was found and updated.
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        player.sendMessage(plugin.getMessageManager().getMessage("recovery.password-changed"));
                        
                        // Automatically authenticate the user after password reset
                        plugin.getSessionManager().createSession(player.getUniqueId(), player.getAddress().getAddress().getHostAddress());
                        plugin.setAuthenticated(player.getUniqueId(), true);
                        
                        // Restore inventory and visibility
                        plugin.getSpawnManager().restoreInventoryAndVisibility(player);
                    });
                }
            } catch (SQLException e) {
                player.sendMessage(plugin.getMessageManager().getMessage("admin.error"));
            }
        });
    }

    /**
     * Uses raw section-sign colour codes directly instead of going through the message manager's
     * colorize.
     */
    private void sendUsage(CommandSender sender) {
        sender.sendMessage("§cUsage: /recovery <set|request|confirm>");
        sender.sendMessage("§7- §e/recovery set <email> §7- Registers your email.");
        sender.sendMessage("§7- §e/recovery request §7- Requests a password reset code.");
        sender.sendMessage("§7- §e/recovery confirm <code> <newpassword> §7- Resets your password.");
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Only the first argument is completed, matched by prefix against the lower-cased input;
        // e.g. "Re" yields [request]. Later arguments get an empty list.
        if (args.length == 1) {
            return Arrays.asList("set", "request", "confirm").stream()
                    .filter(s -> s.startsWith(args[0].toLowerCase()))
                    .collect(Collectors.toList());
        }
        return new ArrayList<>();
    }
}
