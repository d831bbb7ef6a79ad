/*
 * Serves two command labels for staff with the security permission. setsecurityanswer stores a
 * hashed secret answer once, and securityanswer checks an answer to lift the freeze the staff
 * security manager places on the player. Answers are lower-cased and hashed with BCrypt at cost 12
 * using a truncating long-input strategy. A stored value that does not look like a BCrypt hash is
 * compared as plain text ignoring case, and is replaced by a hash on the first correct answer. The
 * feature flag and permission are checked on the main thread, while the lookup, hashing and update
 * run in an async task.
 */
package dev.zentetix.crafterslogin.commands;

import at.favre.lib.crypto.bcrypt.BCrypt;
import at.favre.lib.crypto.bcrypt.LongPasswordStrategies;
import at.favre.lib.crypto.bcrypt.LongPasswordStrategy;

import dev.zentetix.crafterslogin.CraftersLogin;
import dev.zentetix.crafterslogin.models.PlayerAccount;

import java.sql.SQLException;
import java.util.Locale;
import java.util.Optional;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class SecurityAnswerCommand implements CommandExecutor {

    private final CraftersLogin plugin;
    /**
     * Inputs longer than BCrypt's limit are truncated rather than rejected. Hashing and verifying
     * share this strategy, so both see the same input.
     */
    private static final LongPasswordStrategy ANSWER_STRATEGY = LongPasswordStrategies.truncate(BCrypt.Version.VERSION_2A);

    public SecurityAnswerCommand(CraftersLogin plugin) {
        this.plugin = plugin;
    }

    /**
     * Treats a value as a hash when it starts with "$2" and is 60 characters long, the standard
     * BCrypt string length; anything else is treated as a plain-text answer.
     */
    private static boolean isAnswerHash(String stored) {
        return stored.startsWith("$2") && stored.length() == 60;
    }

    /**
     * Lower-cases with Locale.ROOT, so "Blue" and "BLUE" hash the same input whatever the server's
     * default locale is.
     */
    private static String hashAnswer(String answer) {
        return BCrypt.with(ANSWER_STRATEGY).hashToString(12, answer.toLowerCase(Locale.ROOT).toCharArray());
    }

    /**
     * A plain stored answer falls back to equalsIgnoreCase, which matches the lower-casing applied
     * on the hashed path.
     */
    private static boolean answerMatches(String stored, String answer) {
        if (isAnswerHash(stored)) {
            return BCrypt.verifyer(BCrypt.Version.VERSION_2A, ANSWER_STRATEGY)
                    .verify(answer.toLowerCase(Locale.ROOT).toCharArray(), stored).verified;
        }
        return stored.equalsIgnoreCase(answer);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(plugin.getMessageManager().getMessage("admin.no-console"));
            return true;
        }
        
        Player player = (Player) sender;

        // With the feature disabled, both labels reply with the generic error.
        if (!plugin.getConfig().getBoolean("staff-security.enabled", true)) {
            player.sendMessage(plugin.getMessageManager().getMessage("errors.generic"));
            return true;
        }

        if (!player.hasPermission("crafterslogin.staff.security")) {
            player.sendMessage(plugin.getMessageManager().getMessage("errors.no-permission"));
            return true;
        }

        if (args.length == 0) {
            // One executor serves both labels, so the usage line shown depends on which label was
            // typed.
            if (label.equalsIgnoreCase("setsecurityanswer")) {
                player.sendMessage(plugin.getMessageManager().colorize("&cUso: /setsecurityanswer <respuesta>"));
            } else {
                player.sendMessage(plugin.getMessageManager().colorize("&cUso: /securityanswer <respuesta>"));
            }
            return true;
        }

        // All arguments are joined with single spaces, so multi-word answers work; e.g. args
        // [blue, car] become "blue car".
        String answer = String.join(" ", args);

        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                Optional<PlayerAccount> accountOpt = plugin.getDatabase().getAccountByUsername(player.getName());
                // If no account is found, the task ends without any reply.
                if (accountOpt.isEmpty()) {
                    return;
                }

                PlayerAccount account = accountOpt.get();

                if (label.equalsIgnoreCase("setsecurityanswer")) {
                    // An answer can be set only once; any non-empty stored value blocks setting a
                    // new one.
                    if (account.getSecretAnswer() != null && !account.getSecretAnswer().isEmpty()) {
                        player.sendMessage(plugin.getMessageManager().colorize("&cYa has configurado una respuesta secreta. Contacta a un administrador si deseas cambiarla."));
                        return;
                    }

                    account.setSecretAnswer(hashAnswer(answer));
                    plugin.getDatabase().updateAccount(account);

                    // Clear any frozen state
                    plugin.getStaffSecurityManager().clearFrozen(player.getUniqueId());

                    Bukkit.getScheduler().runTask(plugin, () -> {
                        player.sendMessage(plugin.getMessageManager().getMessageNoPrefix("staff-security.answer-saved"));
                    });

                } else if (label.equalsIgnoreCase("securityanswer")) {
                    // Only a frozen player may answer, and the freeze is checked before the stored
                    // answer.
                    if (!plugin.getStaffSecurityManager().isFrozen(player.getUniqueId())) {
                        player.sendMessage(plugin.getMessageManager().colorize("&cNo tienes ninguna validación de seguridad pendiente."));
                        return;
                    }

                    if (account.getSecretAnswer() == null || account.getSecretAnswer().isEmpty()) {
                        player.sendMessage(plugin.getMessageManager().colorize("&cNo tienes una respuesta secreta configurada. Usa /setsecurityanswer."));
                        return;
                    }

                    // Compare answer ignoring case
                    if (answerMatches(account.getSecretAnswer(), answer)) {
                        // A correct match against a plain-text answer upgrades it to a hash, saved
                        // by the same update as the IP.
                        if (!isAnswerHash(account.getSecretAnswer())) {
                            account.setSecretAnswer(hashAnswer(answer));
                        }
                        // Store the current IP as the account's last IP
                        account.setLastIp(player.getAddress().getAddress().getHostAddress());
                        plugin.getDatabase().updateAccount(account);

                        // Success, unfreeze
                        plugin.getStaffSecurityManager().clearFrozen(player.getUniqueId());

                        Bukkit.getScheduler().runTask(plugin, () -> {
                            player.sendMessage(plugin.getMessageManager().getMessageNoPrefix("staff-security.answer-correct"));
                        });
                    } else {
                        // Wrong Answer -> Record attempt
                        plugin.getStaffSecurityManager().recordFailedAttempt(player);
                        Bukkit.getScheduler().runTask(plugin, () -> {
                            player.sendMessage(plugin.getMessageManager().getMessageNoPrefix("staff-security.answer-wrong"));
                        });
                    }
                }
            } catch (SQLException e) {
                // Database errors are only logged; the player gets no reply in that case.
                plugin.getLogger().severe("Database error processing security answer: " + e.getMessage());
            }
        });

        return true;
    }
}
