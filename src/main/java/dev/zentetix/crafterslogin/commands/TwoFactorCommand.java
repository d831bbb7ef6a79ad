/*
 * Handles the two-factor command: a player sets up a TOTP secret, confirms it with a code,
 * verifies a code after the password step, or asks to have it removed, while admins clear another
 * player's secret. onCommand runs the quick checks on the calling thread, then moves every
 * database and service call into one async task. Each reply and each change to the player or world
 * is sent back to the main thread with runTask. Setup needs start before confirm, because confirm
 * only proceeds while the service reports a setup in progress for that player. Verify and
 * requestremove read the plugin's authenticated and pending-2FA flags, and verify changes them.
 */
package dev.zentetix.crafterslogin.commands;

import dev.zentetix.crafterslogin.CraftersLogin;
import dev.zentetix.crafterslogin.api.events.PlayerLoginSuccessEvent;
import dev.zentetix.crafterslogin.database.DatabaseManager;
import dev.zentetix.crafterslogin.managers.MessageManager;
import dev.zentetix.crafterslogin.models.PlayerAccount;
import dev.zentetix.crafterslogin.models.SpawnType;
import dev.zentetix.crafterslogin.services.TwoFactorService;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.Sound;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Serves as both the executor and the tab completer of the same command.
 */
public class TwoFactorCommand implements CommandExecutor, TabCompleter {

    private final CraftersLogin plugin;
    private final MessageManager messages;
    private final DatabaseManager database;
    private final TwoFactorService twoFactorService;

    /**
     * Reads the plugin's managers once, so the plugin must have created its message manager,
     * database and two-factor service before this constructor runs.
     */
    public TwoFactorCommand(CraftersLogin plugin) {
        this.plugin = plugin;
        this.messages = plugin.getMessageManager();
        this.database = plugin.getDatabase();
        this.twoFactorService = plugin.getTwoFactorService();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The console has no account or UUID to work with, so it gets a refusal.
        if (!(sender instanceof Player)) {
            sender.sendMessage(messages.getMessage("admin.no-console"));
            return true;
        }

        Player player = (Player) sender;

        // This base permission gates every subcommand; the admin subcommands check a second
        // permission later.
        if (!player.hasPermission("crafterslogin.2fa")) {
            player.sendMessage(messages.getMessage("errors.no-permission"));
            return true;
        }

        // Returning true after the usage text stops Bukkit from also printing the command's own
        // usage line.
        if (args.length == 0) {
            player.sendMessage(messages.getMessage("2fa.usage"));
            return true;
        }

        // Only the subcommand is lowercased, so "START" matches "start"; the target name or code
        // in args[1] is used as typed.
        String subCommand = args[0].toLowerCase();

        // Database lookups and service calls happen off the main thread, and the lambda captures
        // player, subCommand and args for later use.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                // Admin subcommands are routed before the sender's own account lookup, so an admin
                // with no account of their own can still use them.
                if (subCommand.equals("approve") || subCommand.equals("force-remove")
                        || subCommand.equals("reset")) {
                    handleAdminCommands(player, subCommand, args);
                    return;
                }

                // The account is found by the player's current name, not by UUID.
                Optional<PlayerAccount> accountOpt = database.getAccountByUsername(player.getName());
                if (accountOpt.isEmpty()) {
                    Bukkit.getScheduler().runTask(plugin,
                            () -> player.sendMessage(messages.getMessageNoPrefix("login.not-registered")));
                    return;
                }

                PlayerAccount account = accountOpt.get();

                switch (subCommand) {
                    case "start":
                        handleStart(player, account);
                        break;
                    case "confirm":
                        if (args.length < 2) {
                            Bukkit.getScheduler().runTask(plugin,
                                    () -> player.sendMessage(messages.getMessageNoPrefix("2fa.usage-confirm")));
                            return;
                        }
                        handleConfirm(player, account, args[1]);
                        break;
                    case "verify":
                        if (args.length < 2) {
                            Bukkit.getScheduler().runTask(plugin,
                                    () -> player.sendMessage(messages.getMessageNoPrefix("2fa.usage-verify")));
                            return;
                        }
                        handleVerify(player, account, args[1]);
                        break;
                    case "requestremove":
                        handleRequestRemove(player, account);
                        break;
                    // Any other word, including "requestremove" in another case, is already
                    // lowercased, so only unknown words reach this general usage reply.
                    default:
                        Bukkit.getScheduler()
                                .runTask(plugin, () -> player.sendMessage(messages.getMessage("2fa.usage")));
                }
            } catch (SQLException e) {
                // Catches SQLException from the lookup above and from handleAdminCommands, which
                // declares it; handleConfirm catches its own save failure instead.
                plugin.getLogger().severe("Database error in 2FA command: " + e.getMessage());
                Bukkit.getScheduler().runTask(plugin, () -> player.sendMessage(messages.getMessage("errors.generic")));
            }
        });

        // Returns before the async task has done anything, so the result says nothing about
        // whether the subcommand succeeded.
        return true;
    }

    /**
     * Refuses a second setup when a non-empty secret is stored. It also refuses a player who is
     * only pending 2FA, since it requires the authenticated flag.
     */
    private void handleStart(Player player, PlayerAccount account) {
        if (account.getTotpSecret() != null && !account.getTotpSecret().isEmpty()) {
            Bukkit.getScheduler().runTask(plugin,
                    () -> player.sendMessage(messages.getMessageNoPrefix("2fa.already-setup")));
            return;
        }

        if (!plugin.isAuthenticated(player.getUniqueId())) {
            Bukkit.getScheduler().runTask(plugin,
                    () -> player.sendMessage(messages.getMessageNoPrefix("2fa.must-login-first")));
            return;
        }

        String url = twoFactorService.generateSetupUrl(player);

        Bukkit.getScheduler().runTask(plugin, () -> {
            player.sendMessage(messages.getMessageNoPrefix("2fa.setup-started"));
            // The URL goes out as its own line, prefixed with the section-sign codes for yellow
            // and underline.
            player.sendMessage("§e§n" + url);
            player.sendMessage(messages.getMessageNoPrefix("2fa.setup-instructions"));
        });
    }

    /**
     * Works only after start, while the service reports a setup for this player. A code that
     * confirmSetup accepts returns the new secret, which is stored on the account and saved.
     */
    private void handleConfirm(Player player, PlayerAccount account, String codeStr) {
        if (!twoFactorService.isSettingUp(player)) {
            Bukkit.getScheduler().runTask(plugin,
                    () -> player.sendMessage(messages.getMessageNoPrefix("2fa.not-setting-up")));
            return;
        }

        int code;
        try {
            // Integer.parseInt rejects "12a" but accepts "+123" and "-5", and turns "012345" into
            // 12345, so leading zeros are lost before the service sees the code.
            code = Integer.parseInt(codeStr);
        } catch (NumberFormatException e) {
            Bukkit.getScheduler().runTask(plugin,
                    () -> player.sendMessage(messages.getMessageNoPrefix("2fa.invalid-code")));
            return;
        }

        String secret = twoFactorService.confirmSetup(player, code);

        if (secret != null) {
            account.setTotpSecret(secret);
            // A failed save is handled here, so it never reaches onCommand's catch block.
            try {
                database.updateAccount(account);
                Bukkit.getScheduler().runTask(plugin,
                        () -> player.sendMessage(messages.getMessageNoPrefix("2fa.setup-success")));
            } catch (SQLException e) {
                plugin.getLogger().severe("Failed to save 2FA secret: " + e.getMessage());
                Bukkit.getScheduler().runTask(plugin, () -> player.sendMessage(messages.getMessage("errors.generic")));
            }
        } else {
            Bukkit.getScheduler().runTask(plugin,
                    () -> player.sendMessage(messages.getMessageNoPrefix("2fa.invalid-code")));
        }
    }

    /**
     * Runs only while the pending-2FA flag is set, that is, after the password step. Otherwise the
     * player is told either that they are already logged in or that they must log in first.
     */
    private void handleVerify(Player player, PlayerAccount account, String codeStr) {
        if (!plugin.isPending2FA(player.getUniqueId())) {
            if (plugin.isAuthenticated(player.getUniqueId())) {
                Bukkit.getScheduler().runTask(plugin,
                        () -> player.sendMessage(messages.getMessageNoPrefix("login.already-logged-in")));
            } else {
                Bukkit.getScheduler().runTask(plugin,
                        () -> player.sendMessage(messages.getMessageNoPrefix("2fa.must-login-first")));
            }
            return;
        }

        int code;
        try {
            code = Integer.parseInt(codeStr);
        } catch (NumberFormatException e) {
            Bukkit.getScheduler().runTask(plugin,
                    () -> player.sendMessage(messages.getMessageNoPrefix("2fa.invalid-code")));
            return;
        }

        if (twoFactorService.verifyCode(account.getTotpSecret(), code)) {

            // The pending flag is cleared here on the async thread, before the scheduled task sets
            // the session and the authenticated flag. Between the two steps the player is neither
            // pending nor authenticated.
            plugin.setPending2FA(player.getUniqueId(), false);
            Bukkit.getScheduler().runTask(plugin, () -> {
                // The session, flags, proxy state and teleport are done on the main thread because
                // they read or change the live player.
                String ip = player.getAddress().getAddress().getHostAddress();
                plugin.getSessionManager().createSession(player.getUniqueId(), ip);
                plugin.setAuthenticated(player.getUniqueId(), true);
                if (plugin.getConfig().getBoolean("network-sessions.enabled", true)) {
                    plugin.getNetworkSessionManager().markAuthenticated(player.getUniqueId(), ip);
                    plugin.getProxyMessagingManager().sendAuthState(player);
                }
                plugin.getStaffSecurityManager().checkStaffSecurity(player, account, ip);

                // Teleporting to the lobby takes precedence over restoring the position. Both
                // options default to true, so with no config the player is teleported.
                if (plugin.getConfig().getBoolean("spawn.teleport-to-lobby", true)) {
                    plugin.getSpawnManager().teleportToSpawn(player, SpawnType.JOIN);
                } else if (plugin.getConfig().getBoolean("spawn.restore-position", true)) {
                    plugin.getSpawnManager().restorePlayer(player);
                }

                Bukkit.getPluginManager().callEvent(new PlayerLoginSuccessEvent(player, false));

                player.sendMessage(messages.getMessageNoPrefix("login.success", "player", player.getName()));
                if (plugin.getConfig().getBoolean("ui.use-title", true)) {
                    // Title timings are in ticks at 20 per second: 10, 70 and 20 give a 0.5 s
                    // fade-in, 3.5 s on screen and a 1 s fade-out.
                    player.sendTitle(
                            messages.getMessageNoPrefix("titles.success.title"),
                            messages.getMessageNoPrefix("titles.success.subtitle", "player", player.getName()),
                            10, 70, 20);
                }
                if (plugin.getConfig().getBoolean("ui.use-sounds", true)) {
                    player.playSound(player.getLocation(),
                            Sound.ENTITY_PLAYER_LEVELUP, 1.0f, 1.0f);
                }
            });
        } else {
            Bukkit.getScheduler().runTask(plugin,
                    () -> player.sendMessage(messages.getMessageNoPrefix("2fa.invalid-code")));
        }
    }

    private void handleRequestRemove(Player player, PlayerAccount account) {
        // Only the owner may ask: a player who is logged in, or who gave the password and now
        // waits on the code.
        if (!plugin.isAuthenticated(player.getUniqueId()) && !plugin.isPending2FA(player.getUniqueId())) {
            Bukkit.getScheduler().runTask(plugin,
                    () -> player.sendMessage(messages.getMessageNoPrefix("2fa.must-login-first")));
            return;
        }
        // A removal request only makes sense when a non-empty secret is stored.
        if (account.getTotpSecret() == null || account.getTotpSecret().isEmpty()) {
            Bukkit.getScheduler().runTask(plugin, () -> player.sendMessage(messages.colorize("&cNo tienes 2FA activado.")));
            return;
        }

        // Requests are stored by the player's name, which is the key that approve later looks up
        // with the name an admin types.
        twoFactorService.addRemovalRequest(player.getName());

        Bukkit.getScheduler().runTask(plugin, () -> {
            player.sendMessage(messages.getMessageNoPrefix("two-factor.request-sent"));
            
            // Notify online admins
            for (Player online : Bukkit.getOnlinePlayers()) {
                // Uses the same test as handleAdminCommands, the admin 2FA permission or op, so
                // only players who can approve are notified.
                if (online.hasPermission("crafterslogin.admin.2fa") || online.isOp()) {
                    online.sendMessage(messages.getMessageNoPrefix("two-factor.admin-notify-pending",
                            "player", player.getName()));
                }
            }
        });
    }

    /**
     * Declares SQLException so that lookup and save failures reach onCommand's catch. The target
     * is looked up by the name as typed in args[1].
     */
    private void handleAdminCommands(Player player, String subCommand, String[] args) throws SQLException {
        if (!player.hasPermission("crafterslogin.admin.2fa") && !player.isOp()) {
            Bukkit.getScheduler().runTask(plugin, () -> player.sendMessage(messages.getMessage("errors.no-permission")));
            return;
        }

        if (args.length < 2) {
            Bukkit.getScheduler().runTask(plugin, () -> player.sendMessage(messages.colorize("&cUso: /2fa " + subCommand + " <jugador>")));
            return;
        }

        String targetName = args[1];
        Optional<PlayerAccount> targetOpt = database.getAccountByUsername(targetName);
        if (targetOpt.isEmpty()) {
            Bukkit.getScheduler().runTask(plugin, () -> player.sendMessage(messages.colorize("&cEse jugador no existe en la base de datos.")));
            return;
        }

        PlayerAccount targetAccount = targetOpt.get();
        if (subCommand.equals("approve")) {
            // Approve needs an existing request; force-remove and reset clear the secret without
            // one.
            if (!twoFactorService.hasRemovalRequest(targetName)) {
                Bukkit.getScheduler().runTask(plugin, () -> player.sendMessage(messages.colorize("&cEse jugador no ha solicitado remover su 2FA.")));
                return;
            }
            targetAccount.setTotpSecret(null);
            // The save comes before the request is dropped. If updateAccount throws, the request
            // stays recorded and the admin sees the generic error.
            database.updateAccount(targetAccount);
            twoFactorService.removeRemovalRequest(targetName);
            // The reply uses the username stored on the account rather than the name the admin
            // typed.
            Bukkit.getScheduler().runTask(plugin, () -> player.sendMessage(messages.getMessageNoPrefix("two-factor.approved-success", "player", targetAccount.getUsername())));
        } else if (subCommand.equals("force-remove") || subCommand.equals("reset")) {
            targetAccount.setTotpSecret(null);
            database.updateAccount(targetAccount);
            twoFactorService.removeRemovalRequest(targetName);
            Bukkit.getScheduler().runTask(plugin, () -> player.sendMessage(messages.getMessageNoPrefix("two-factor.force-removed", "player", targetAccount.getUsername())));
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Suggestions cover only the first argument, filtered by prefix: "c" gives ["confirm"] and
        // an empty argument gives all three. Later positions get an empty list, so no suggestions
        // appear.
        if (args.length == 1) {
            return Arrays.asList("start", "confirm", "verify").stream()
                    .filter(s -> s.startsWith(args[0].toLowerCase()))
                    .collect(Collectors.toList());
        }
        return new ArrayList<>();
    }
}
