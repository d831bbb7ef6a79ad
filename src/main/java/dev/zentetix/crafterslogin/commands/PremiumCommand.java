/*
 * Turns a player's account premium, and lets a non-player sender disable premium for a named
 * account. When a proxy is required, an async task sets the premium flag with no stored UUID, or
 * creates a premium account with an empty password, sends a premium request on the plugin channel
 * and kicks the player two seconds later. On a standalone server, one of two named auto-login
 * plugins must be installed. The player's name is then resolved to an online UUID, and on a hit
 * the account stores that UUID, the last IP and an auto-login window before the same delayed kick.
 * Disabling clears the flag, tells the proxy and kicks the target if online.
 */
package dev.zentetix.crafterslogin.commands;

import dev.zentetix.crafterslogin.CraftersLogin;
import dev.zentetix.crafterslogin.database.DatabaseManager;
import dev.zentetix.crafterslogin.managers.MessageManager;
import dev.zentetix.crafterslogin.models.PlayerAccount;
import dev.zentetix.crafterslogin.utils.MojangAPI;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.sql.SQLException;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Sound;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class PremiumCommand implements CommandExecutor {

    private final CraftersLogin plugin;
    private final DatabaseManager database;
    private final MojangAPI mojangAPI;
    private final MessageManager messages;

    public PremiumCommand(CraftersLogin plugin) {
        this.plugin = plugin;
        this.database = plugin.getDatabase();
        this.mojangAPI = new MojangAPI();
        this.messages = plugin.getMessageManager();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label,
                             String[] args) {

        // The disable branch is taken only for non-player senders that give a name; a player
        // typing "disable x" falls through to the normal flow for themselves.
        if (args.length >= 2 && args[0].equalsIgnoreCase("disable") && !(sender instanceof Player)) {
            return handleDisable(sender, args[1]);
        }

        if (!(sender instanceof Player player)) {
            sender.sendMessage(messages.getMessage("admin.player-only"));
            return true;
        }

        // Proxy mode chooses between the two activation paths, and the choice is logged on every
        // call along with the detected source.
        boolean proxyRequired = plugin.getProxyValidator().getProxyMode().requiresProxy();
        plugin.getLogger().info("[Premium] proxyRequired=" + proxyRequired
                + " (detectedSource=" + plugin.getProxyValidator().getDetectedSource() + ")");

        // This check runs before either path. An account that is already premium stops here, and
        // an existing non-premium account needs its owner logged in. A player with no account at
        // all may go on.
        try {
            Optional<PlayerAccount> accountOpt = database.getAccountByUsername(player.getName());
            if (accountOpt.isPresent() && accountOpt.get().isPremium()) {
                player.sendMessage(messages.getMessage("premium.already-premium"));
                return true;
            }
            if (accountOpt.isPresent() && !plugin.isAuthenticated(player.getUniqueId())) {
                player.sendMessage(messages.getMessageNoPrefix("login.prompt", "player", player.getName()));
                return true;
            }
        } catch (SQLException e) {
            // Any lookup failure stops the command here with the API error message.
            player.sendMessage(messages.getMessage("premium.api-error"));
            return true;
        }

        if (proxyRequired) {
            player.sendMessage(messages.getMessage("premium.pending-proxy"));

            Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                try {
                    // The account is loaded again inside the task rather than reusing the result
                    // of the check above.
                    Optional<PlayerAccount> existing = database.getAccountByUsername(player.getName());
                    if (existing.isPresent()) {
                        PlayerAccount account = existing.get();
                        account.setPremium(true);
                        account.setPremiumUuid(null);
                        database.updateAccount(account);
                    } else {
                        // A new account gets the current UUID, an empty password string and a null
                        // in the position where the standalone path passes the online UUID.
                        PlayerAccount account = new PlayerAccount(
                                player.getName(),
                                player.getUniqueId(),
                                "",
                                null,
                                true);
                        database.createAccount(account);
                    }

                    // The proxy request is sent only after the database write succeeds.
                    notifyVelocityPremiumRequest(player.getName());

                    plugin.getLogger().info("[Premium] Requested proxy premium activation for " + player.getName());

                    Bukkit.getScheduler().runTask(plugin, () -> {
                        player.sendMessage(messages.getMessage("premium.success"));
                        player.sendMessage(messages.getMessage("premium.success-detail"));

                        if (plugin.getConfig().getBoolean("ui.use-sounds", true)) {
                            player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1.0f, 1.0f);
                        }

                        // The kick waits 40 ticks, about two seconds at 20 ticks per second, so
                        // the success messages and sound reach the player first.
                        Bukkit.getScheduler().runTaskLater(plugin, () -> {
                            player.kickPlayer(messages.getMessageNoPrefix("premium.kick-message"));
                        }, 40L);
                    });

                } catch (SQLException e) {
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        player.sendMessage(messages.getMessage("premium.database-error"));
                    });
                }
            });

            return true;
        }

        // Both plugins are looked up by name; if both are present, the first one is used below
        // through its console command.
        boolean hasFastLogin = Bukkit.getPluginManager().getPlugin("FastLogin") != null;
        boolean hasCraftersFastAuth = Bukkit.getPluginManager().getPlugin("CraftersFastAuth") != null;

        if (!hasFastLogin && !hasCraftersFastAuth) {
            player.sendMessage(messages.colorize("&cError: CraftersFastAuth or FastLogin plugin is required for premium mode in standalone servers. Please install it."));
            return true;
        }

        player.sendMessage(messages.getMessage("premium.verifying"));
        // Read now: once he has left, before the lookup ends, his address is gone.
        String ip = player.getAddress().getAddress().getHostAddress();

        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            // join blocks this async worker until the UUID lookup finishes, then the result is
            // handed to the main thread.
            Optional<UUID> mojangUuidOpt = mojangAPI.getUUID(player.getName()).join();

            Bukkit.getScheduler().runTask(plugin, () -> {
                // An empty result means the name has no online account, so nothing is written.
                if (mojangUuidOpt.isEmpty()) {
                    player.sendMessage(messages.getMessage("premium.not-premium"));
                    return;
                }

                UUID mojangUuid = mojangUuidOpt.get();

                try {
                    Optional<PlayerAccount> existing = database.getAccountByUsername(player.getName());
                    if (existing.isPresent()) {
                        PlayerAccount account = existing.get();
                        account.setPremium(true);
                        account.setMojangUuid(mojangUuid);
                        account.setLastIp(ip);
                        account.setAutoLoginEnabled(true);
                        // The window is days × 86,400,000 ms from now; with the default of 30 days
                        // that is 2,592,000,000 ms. The 24L makes the multiplication long, so it
                        // does not overflow int.
                        int days = plugin.getConfig().getInt("security.auto-login-days", 30);
                        account.setAutoLoginUntil(System.currentTimeMillis() + (days * 24L * 60L * 60L * 1000L));
                        database.updateAccount(account);
                    } else {
                        PlayerAccount account = new PlayerAccount(
                                player.getName(),
                                player.getUniqueId(),
                                "",
                                mojangUuid,
                                true);
                        // A new account stores both the player's current UUID and the online UUID,
                        // plus the same IP and auto-login window as an existing account.
                        account.setLastIp(ip);
                        account.setAutoLoginEnabled(true);
                        int days = plugin.getConfig().getInt("security.auto-login-days", 30);
                        account.setAutoLoginUntil(System.currentTimeMillis() + (days * 24L * 60L * 60L * 1000L));
                        database.createAccount(account);
                    }

                    // With the first plugin installed, premium is also switched on there through
                    // its console command. With only the second plugin, no command is dispatched
                    // and only a log line is written.
                    if (hasFastLogin) {
                        Bukkit.dispatchCommand(Bukkit.getConsoleSender(),
                                "fastlogin premium " + player.getName());
                        plugin.getLogger().info(
                                "[Premium] " + player.getName() + " activated premium mode via FastLogin (UUID: "
                                        + mojangUuid + ")");
                    } else {
                        plugin.getLogger().info(
                                "[Premium] " + player.getName() + " activated premium mode via CraftersFastAuth (UUID: "
                                        + mojangUuid + ")");
                    }

                    player.sendMessage(messages.getMessage("premium.success"));
                    player.sendMessage(messages.getMessage("premium.success-detail"));

                    if (plugin.getConfig().getBoolean("ui.use-sounds", true)) {
                        player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1.0f, 1.0f);
                    }

                    Bukkit.getScheduler().runTaskLater(plugin, () -> {
                        player.kickPlayer(messages.getMessageNoPrefix("premium.kick-message"));
                    }, 40L);

                } catch (SQLException e) {
                    // A database failure here sends the activation error and leaves the player
                    // connected.
                    player.sendMessage(messages.getMessage("premium.activation-error"));
                }
            });
        });

        return true;
    }

    /**
     * Loads the named account off the main thread. A missing or non-premium account reports
     * failure to the sender. Otherwise the premium flag and UUID are cleared and saved, the proxy
     * is told, and the main thread confirms to the sender and kicks the target if they are online
     * under that exact name.
     */
    private boolean handleDisable(CommandSender sender, String targetName) {
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                Optional<PlayerAccount> accountOpt = database.getAccountByUsername(targetName);
                if (accountOpt.isEmpty() || !accountOpt.get().isPremium()) {
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        sender.sendMessage(
                                messages.getMessage("admin.premium-disable-fail", "player", targetName));
                    });
                    return;
                }

                PlayerAccount account = accountOpt.get();
                account.setPremium(false);
                account.setPremiumUuid(null);
                database.updateAccount(account);

                // The notice is sent before the target is kicked, while the player's connection
                // still exists to carry the plugin message.
                notifyVelocityDisable(targetName);

                Bukkit.getScheduler().runTask(plugin, () -> {
                    sender.sendMessage(
                            messages.getMessage("admin.premium-disabled", "player", targetName));
                    Player target = Bukkit.getPlayerExact(targetName);
                    if (target != null && target.isOnline()) {
                        target.kickPlayer(messages.get("premium.kick-disabled"));
                    }
                });
            } catch (SQLException e) {
                Bukkit.getScheduler()
                        .runTask(plugin, () -> sender.sendMessage(messages.getMessage("premium.database-error")));
            }
        });
        return true;
    }

    /**
     * Writes the action "request-enable-premium" and the username as two writeUTF strings and
     * sends them on the crafterslogin:premium channel through the player's own connection. It does
     * nothing outside proxy mode or when the player is offline, and it logs failures instead of
     * throwing them.
     */
    private void notifyVelocityPremiumRequest(String username) {

        if (!plugin.getProxyValidator().getProxyMode().requiresProxy()) {
            return;
        }
        Player player = Bukkit.getPlayerExact(username);
        if (player == null || !player.isOnline())
            return;

        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeUTF("request-enable-premium");
            dos.writeUTF(username);
            player.sendPluginMessage(plugin, "crafterslogin:premium", baos.toByteArray());
            plugin.getLogger().info("[Premium] Sent proxy premium request for " + username);
        } catch (Exception e) {
            plugin.getLogger().warning("[Premium] Failed to send proxy premium request: " + e.getMessage());
        }
    }

    /**
     * Same message format as the request above, with the action "disable-premium". Outside proxy
     * mode, or with the target offline, nothing is sent.
     */
    private void notifyVelocityDisable(String username) {

        if (!plugin.getProxyValidator().getProxyMode().requiresProxy()) {
            return;
        }

        Player player = Bukkit.getPlayerExact(username);
        if (player != null && player.isOnline()) {
            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);
                dos.writeUTF("disable-premium");
                dos.writeUTF(username);
                player.sendPluginMessage(plugin, "crafterslogin:premium", baos.toByteArray());
                plugin.getLogger().info("[Premium] Notified Velocity about premium deactivation for " + username);
            } catch (Exception e) {
                plugin.getLogger().warning("[Premium] Failed to notify Velocity: " + e.getMessage());
            }
        }
    }
}
