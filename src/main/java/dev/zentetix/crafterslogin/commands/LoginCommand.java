/*
 * Handles the login command. In SIGN mode it only opens a sign input. With the wrong argument
 * count, an async lookup chooses between the not-registered and usage hints. With one argument,
 * the main thread applies the IP block check, a possible captcha and the already-logged-in check,
 * then the password is verified against the stored hash off-thread. Failures are counted per IP
 * and may end in a kick. On success the main thread either marks the player pending 2FA or creates
 * the session, sets the authenticated flag, informs the network layer, restores inventory and
 * spawn, fires the success event and gives feedback.
 */
package dev.zentetix.crafterslogin.commands;

import dev.zentetix.crafterslogin.CraftersLogin;
import dev.zentetix.crafterslogin.api.events.PlayerFailedLoginEvent;
import dev.zentetix.crafterslogin.api.events.PlayerLoginSuccessEvent;
import dev.zentetix.crafterslogin.database.DatabaseManager;
import dev.zentetix.crafterslogin.managers.MessageManager;
import dev.zentetix.crafterslogin.managers.SessionManager;
import dev.zentetix.crafterslogin.managers.SpawnManager;
import dev.zentetix.crafterslogin.models.PlayerAccount;
import dev.zentetix.crafterslogin.models.SpawnType;
import dev.zentetix.crafterslogin.utils.PasswordUtils;

import java.sql.SQLException;
import java.util.Optional;

import org.bukkit.Bukkit;
import org.bukkit.Sound;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class LoginCommand implements CommandExecutor {

    private final CraftersLogin plugin;
    private final DatabaseManager database;
    private final MessageManager messages;
    private final SessionManager sessionManager;
    private final SpawnManager spawnManager;

    public LoginCommand(CraftersLogin plugin) {
        this.plugin = plugin;
        this.database = plugin.getDatabase();
        this.messages = plugin.getMessageManager();
        this.sessionManager = plugin.getSessionManager();
        this.spawnManager = plugin.getSpawnManager();
    }

    @Override
    public boolean onCommand(final CommandSender sender, final Command command, final String label,
                             final String[] args) {

        // The console cannot log in; this reply is a fixed string rather than a configured
        // message.
        if (!(sender instanceof final Player player)) {
            sender.sendMessage("This command can only be run by a player.");
            return true;
        }

        // The value is trimmed and compared without case, so " sign " selects sign mode; any other
        // value falls through to chat login.
        final String authMode = plugin.getConfig().getString("authentication.type", "CHAT").trim();
        if (authMode.equalsIgnoreCase("SIGN")) {
            plugin.getSignLoginManager().openLoginSign(player);
            return true;
        }

        // The registration lookup only decides which hint to show, and it runs async so the
        // database is not touched on the main thread.
        if (args.length != 1) {
            Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                boolean isRegistered;
                try {
                    isRegistered = database.getAccountByUsername(player.getName()).isPresent();
                } catch (final Exception e) {
                    isRegistered = false;
                }
                
                final boolean finalIsRegistered = isRegistered;
                Bukkit.getScheduler().runTask(plugin, () -> {
                    if (!finalIsRegistered) {
                        player.sendMessage(messages.getMessageNoPrefix("login.not-registered"));
                    } else {
                        player.sendMessage(messages.getMessageNoPrefix("login.usage"));
                    }
                });
            });
            return true;
        }

        // The textual IP is the key for the brute-force, captcha and session calls below.
        final String ip = player.getAddress().getAddress().getHostAddress();

        // checkIp returns a message key while the IP is blocked and null otherwise; the key itself
        // is used as the message to send.
        final String bruteForceBan = plugin.getBruteForceManager().checkIp(ip);
        if (bruteForceBan != null) {
            String msg = messages.getMessageNoPrefix(bruteForceBan);
            // Only the temporary-ban message gets the minutes filled in; for example, 7 remaining
            // minutes turn %crafterslogin_minutes% into 7.
            if (bruteForceBan.equals("security.brute-force-temp-ban")) {
                long mins = plugin.getBruteForceManager().getRemainingMinutes(ip);
                msg = msg.replace("%crafterslogin_minutes%", String.valueOf(mins));
            }
            player.sendMessage(msg);
            return true;
        }

        // The captcha check comes before the already-logged-in check, so an authenticated player
        // can still be sent to a captcha.
        if (plugin.getCaptchaManager().requiresCaptcha(player, ip, plugin.getBruteForceManager())) {
            plugin.getCaptchaManager().openCaptcha(player);
            return true;
        }

        if (plugin.isAuthenticated(player.getUniqueId())) {
            player.sendMessage(messages.getMessageNoPrefix("login.already-logged-in"));
            return true;
        }

        final String password = args[0];

        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {

                final Optional<PlayerAccount> accountOpt = database.getAccountByUsername(player.getName());

                if (accountOpt.isEmpty()) {
                    Bukkit.getScheduler().runTask(plugin,
                            () -> player.sendMessage(messages.getMessageNoPrefix("login.not-registered")));
                    return;
                }

                final PlayerAccount account = accountOpt.get();

                // The failure is recorded before the reply, so the attempts-left number and the
                // second checkIp below already include this attempt.
                if (!PasswordUtils.verifyPassword(password, account.getPassword())) {
                    plugin.getBruteForceManager().recordFailedAttempt(ip);
                    
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        Bukkit.getPluginManager().callEvent(new PlayerFailedLoginEvent(player));
                        player.sendMessage(messages.getMessageNoPrefix("login.wrong-password", "attempts",
                                String.valueOf(plugin.getBruteForceManager().getAttemptsBeforeBan(ip))));
                        
                        // Checking the IP again after recording means that if this failure reached
                        // the limit, the player is kicked with the ban message, using the same
                        // minutes substitution as above.
                        final String checkBan = plugin.getBruteForceManager().checkIp(ip);
                        if (checkBan != null) {
                            String kickMessage = messages.getMessageNoPrefix(checkBan);
                            if (checkBan.equals("security.brute-force-temp-ban")) {
                                long mins = plugin.getBruteForceManager().getRemainingMinutes(ip);
                                kickMessage = kickMessage.replace("%crafterslogin_minutes%", String.valueOf(mins));
                            }
                            player.kickPlayer(kickMessage);
                        }
                    });
                    return;
                }

                // Success is recorded for the IP as soon as the password matches, before any 2FA
                // step is finished.
                plugin.getBruteForceManager().recordSuccessfulLogin(ip);

                Bukkit.getScheduler().runTask(plugin, () -> {
                    // Only players with the 2fa permission are considered. With a non-empty TOTP
                    // secret they are marked pending and leave before a session or auth flag is
                    // set. Without a secret they get a recommendation and log in normally.
                    if (player.hasPermission("crafterslogin.2fa")) {
                        if (account.getTotpSecret() != null && !account.getTotpSecret().isEmpty()) {
                            plugin.setPending2FA(player.getUniqueId(), true);
                            player.sendMessage(messages.getMessageNoPrefix("2fa.verify-required"));
                            return; // Wait for 2FA
                        } else {
                            player.sendMessage(messages.getMessageNoPrefix("2fa.recommend"));
                        }
                    }

                    sessionManager.createSession(player.getUniqueId(), ip);

                    plugin.setAuthenticated(player.getUniqueId(), true);
                    
                    // Network sessions default to on; when enabled, the network manager and the
                    // proxy channel both receive the new auth state.
                    if (plugin.getConfig().getBoolean("network-sessions.enabled", true)) {
                        plugin.getNetworkSessionManager().markAuthenticated(player.getUniqueId(), ip);
                        plugin.getProxyMessagingManager().sendAuthState(player);
                    }
                    
                    // The staff check runs after the player is marked authenticated and receives
                    // the loaded account and IP.
                    plugin.getStaffSecurityManager().checkStaffSecurity(player, account, ip);

                    // Inventory and visibility are restored first; the teleport happens only if a
                    // JOIN spawn is set, otherwise the player stays where they are.
                    spawnManager.restoreInventoryAndVisibility(player);

                    if (spawnManager.hasSpawn(SpawnType.JOIN)) {
                        spawnManager.teleportToSpawn(player, SpawnType.JOIN);
                    }

                    // The success event fires after authentication and spawn handling, so
                    // listeners see the player in the logged-in state.
                    Bukkit.getPluginManager().callEvent(new PlayerLoginSuccessEvent(player, false));

                    player.sendMessage(messages.getMessageNoPrefix("login.success", "player", player.getName()));

                    if (plugin.getConfig().getBoolean("ui.use-title", true)) {
                        // Title timings are in ticks: 10 to fade in, 70 to stay and 20 to fade
                        // out, which is 0.5, 3.5 and 1 second at 20 ticks per second.
                        player.sendTitle(
                                messages.getMessageNoPrefix("titles.success.title"),
                                messages.getMessageNoPrefix("titles.success.subtitle", "player", player.getName()),
                                10, 70, 20);
                    }

                    if (plugin.getConfig().getBoolean("ui.use-sounds", true)) {
                        player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1.0f, 1.0f);
                    }
                });

            } catch (SQLException e) {
                // Only a SQLException from the account lookup is caught; it is logged and the
                // player gets the generic error.
                plugin.getLogger().severe("Database error during login: " + e.getMessage());
                Bukkit.getScheduler().runTask(plugin,
                        () -> player.sendMessage(messages.getMessageNoPrefix("errors.generic")));
            }
        });

        return true;
    }
}
