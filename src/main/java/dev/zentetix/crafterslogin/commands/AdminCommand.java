/*
 * Implements the plugin's administrative command as a Bukkit command executor: onCommand checks
 * permissions, lowercases the first argument and sends it to one private handler per subcommand.
 * Handlers that touch the database run the query on a Bukkit async task and then schedule a
 * main-thread task to message the sender or kick players, so Bukkit API calls stay on the server
 * thread. Force login and logout work directly on the main thread through the session manager and
 * the plugin's authenticated-player state. Each handler takes the managers that the constructor
 * caches from the plugin.
 */
package dev.zentetix.crafterslogin.commands;

import dev.zentetix.crafterslogin.CraftersLogin;
import dev.zentetix.crafterslogin.api.events.PlayerLoginSuccessEvent;
import dev.zentetix.crafterslogin.database.DatabaseManager;
import dev.zentetix.crafterslogin.database.DatabaseMigrationService;
import dev.zentetix.crafterslogin.database.PluginImportService;
import dev.zentetix.crafterslogin.managers.MessageManager;
import dev.zentetix.crafterslogin.managers.SessionManager;
import dev.zentetix.crafterslogin.managers.SpawnManager;
import dev.zentetix.crafterslogin.models.PlayerAccount;
import dev.zentetix.crafterslogin.models.SpawnType;
import dev.zentetix.crafterslogin.utils.PasswordUtils;
import dev.zentetix.crafterslogin.utils.TimeFormatter;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class AdminCommand implements CommandExecutor {
    
    /**
     * Serves as the owner for every scheduled task, the source of config values and the holder of
     * the authenticated-player flags that force login and logout change.
     */
    private final CraftersLogin plugin;
    private final DatabaseManager database;
    private final MessageManager messages;
    private final SessionManager sessionManager;
    private final SpawnManager spawnManager;
    /**
     * Handles the spawn subcommand; it shares the cached SpawnManager instead of looking it up
     * again.
     */
    private final SpawnCommand spawnCommand;
    
    /**
     * Reads the managers from the plugin once, so the plugin must have created its database,
     * message, session and spawn managers before this executor is built.
     */
    public AdminCommand(CraftersLogin plugin) {
        this.plugin = plugin;
        this.database = plugin.getDatabase();
        this.messages = plugin.getMessageManager();
        this.sessionManager = plugin.getSessionManager();
        this.spawnManager = plugin.getSpawnManager();
        this.spawnCommand = new SpawnCommand(plugin, spawnManager);
    }
    
    /**
     * Every branch here returns true, so Bukkit never prints the command's own usage text; only
     * the spawn branch passes on whatever SpawnCommand returns.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Computed once and reused below, because crafterslogin.admin grants the menu, the whole
        // help list and every subcommand without the per-subcommand nodes.
        boolean hasMasterPermission = sender.hasPermission("crafterslogin.admin");
        
        // A bare command shows the admin menu, and only holders of the master node may see it,
        // unlike the help subcommand below.
        if (args.length == 0) {
            // Check permission for admin command access
            if (!hasMasterPermission) {
                sender.sendMessage(messages.getMessage("admin.no-permission"));
                return true;
            }
            // Each help line is sent without the prefix so the block reads as one list under the
            // title.
            sender.sendMessage(messages.getMessageNoPrefix("admin.title"));
            sender.sendMessage(messages.getMessageNoPrefix("admin.help.reload"));
            sender.sendMessage(messages.getMessageNoPrefix("admin.help.version"));
            sender.sendMessage(messages.getMessageNoPrefix("admin.help.info"));
            sender.sendMessage(messages.getMessageNoPrefix("admin.help.accounts"));
            sender.sendMessage(messages.getMessageNoPrefix("admin.help.forcelogin"));
            sender.sendMessage(messages.getMessageNoPrefix("admin.help.forcelogout"));
            sender.sendMessage(messages.getMessageNoPrefix("admin.help.changepass"));
            sender.sendMessage(messages.getMessageNoPrefix("admin.help.unregister"));
            sender.sendMessage(messages.getMessageNoPrefix("admin.help.delete"));
            sender.sendMessage(messages.getMessageNoPrefix("admin.help.dupeip"));
            sender.sendMessage(messages.getMessageNoPrefix("admin.help.purge"));
            sender.sendMessage(messages.getMessageNoPrefix("admin.help.spawn"));
            sender.sendMessage(messages.getMessageNoPrefix("admin.help.migratedb"));
            sender.sendMessage(messages.getMessageNoPrefix("admin.help.import"));
            return true;
        }
        
        // Lowercasing lets "PURGE" and "purge" reach the same case and build the same permission
        // node.
        String subCommand = args[0].toLowerCase();
        
        // Handle /crafterslogin help - allow anyone with help permission
        if (subCommand.equals("help")) {
            // Help needs only crafterslogin.help or the master node, so ordinary players can list
            // the player commands.
            if (!sender.hasPermission("crafterslogin.help") && !hasMasterPermission) {
                sender.sendMessage(messages.getMessage("admin.no-permission"));
                return true;
            }
            sender.sendMessage(messages.getMessageNoPrefix("help.title"));
            sender.sendMessage(messages.getMessageNoPrefix("help.separator"));
            sender.sendMessage(messages.getMessageNoPrefix("help.command.login"));
            sender.sendMessage(messages.getMessageNoPrefix("help.command.register"));
            sender.sendMessage(messages.getMessageNoPrefix("help.command.changepassword"));
            sender.sendMessage(messages.getMessageNoPrefix("help.command.unregister"));
            sender.sendMessage(messages.getMessageNoPrefix("help.command.recovery"));
            // Only crafterslogin.premium shows these two lines; the master node alone does not.
            if (sender.hasPermission("crafterslogin.premium")) {
                sender.sendMessage(messages.getMessageNoPrefix("help.command.premium"));
                sender.sendMessage(messages.getMessageNoPrefix("help.command.offline"));
            }
            // Security-question and 2FA lines appear to holders of their own node or of the master
            // node.
            if (sender.hasPermission("crafterslogin.staff.security") || hasMasterPermission) {
                sender.sendMessage(messages.getMessageNoPrefix("help.command.setsecurityanswer"));
                sender.sendMessage(messages.getMessageNoPrefix("help.command.securityanswer"));
            }
            if (sender.hasPermission("crafterslogin.2fa") || hasMasterPermission) {
                sender.sendMessage(messages.getMessageNoPrefix("help.command.2fa"));
            }
            if (hasMasterPermission) {
                sender.sendMessage(messages.getMessageNoPrefix("help.separator"));
                sender.sendMessage(messages.getMessageNoPrefix("help.command.admin"));
            }
            return true;
        }
        
        // For all other commands, require proper permission
        String permission = "crafterslogin.admin." + subCommand;
        // The node is built from the raw subcommand, so "/crafterslogin purge 30" needs
        // crafterslogin.admin.purge. A sender who lacks it gets the no-permission reply even for a
        // name that matches no case.
        if (!hasMasterPermission && !sender.hasPermission(permission)) {
            sender.sendMessage(messages.getMessage("admin.no-permission"));
            return true;
        }
        
        // Cases are matched against the lowercased name; handlers check their own argument counts,
        // and args[0] is still the subcommand inside them.
        switch (subCommand) {
            case "reload":
                return handleReload(sender);
            case "version":
                return handleVersion(sender);
            case "info":
                return handleInfo(sender, args);
            case "accounts":
                return handleAccounts(sender);
            case "forcelogin":
                return handleForceLogin(sender, args);
            case "forcelogout":
                return handleForceLogout(sender, args);
            case "changepass":
                return handleChangePass(sender, args);
            case "unregister":
                return handleUnregister(sender, args);
            case "delete":
                return handleDelete(sender, args);
            case "dupeip":
                return handleDupeIp(sender, args);
            case "purge":
                return handlePurge(sender, args);
            case "spawn":
                return handleSpawn(sender, args);
            case "migratedb":
                return handleMigrateDb(sender, args);
            case "import":
                return handleImport(sender, args);
            default:
                // Reached only by senders who passed the permission check above, for example a
                // master-node holder who typed a wrong name.
                sender.sendMessage(messages.getMessage("errors.unknown-subcommand"));
                return true;
        }
    }
    
    /**
     * Runs synchronously on the command thread; messages are reloaded after the config, and the
     * reply is fetched afterwards, so it uses the newly loaded text.
     */
    private boolean handleReload(final CommandSender sender) {
        plugin.reloadConfig();
        messages.loadMessages();
        sender.sendMessage(messages.getMessage("admin.reload"));
        return true;
    }
    
    /**
     * The version comes from the plugin description that Bukkit loaded, not from the config.
     */
    private boolean handleVersion(final CommandSender sender) {
        sender.sendMessage(messages.getMessage("admin.version-info",
            "version", plugin.getDescription().getVersion()));
        return true;
    }
    
    /**
     * Looks up a stored account by name, which need not be online, and prints its details.
     */
    private boolean handleInfo(final CommandSender sender, final String[] args) {
        if (args.length < 2) {
            sender.sendMessage(messages.getMessage("admin.usage.info"));
            return true;
        }
        
        final String playerName = args[1];
        // The account query runs off the main thread; the sender is messaged only from runTask
        // callbacks.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                final Optional<PlayerAccount> accountOpt = database.getAccountByUsername(playerName);
                // An empty Optional means no account has that name; the return ends the async task
                // so nothing else is sent.
                if (accountOpt.isEmpty()) {
                    Bukkit.getScheduler().runTask(plugin, () -> 
                        sender.sendMessage(messages.getMessage("admin.player-not-found", "player", playerName)));
                    return;
                }
                
                final PlayerAccount account = accountOpt.get();
                // All info lines go out in one main-thread task, so they arrive together between
                // header and footer.
                Bukkit.getScheduler().runTask(plugin, () -> {
                    sender.sendMessage(messages.getMessageNoPrefix("admin.info.header", "player", account.getUsername()));
                    sender.sendMessage(messages.getMessageNoPrefix("admin.info.registered", "registered", 
                        TimeFormatter.formatTimestamp(account.getRegistrationDate())));
                    sender.sendMessage(messages.getMessageNoPrefix("admin.info.last-login", "last_seen", 
                        TimeFormatter.formatTimestamp(account.getLastSeen())));
                    sender.sendMessage(messages.getMessageNoPrefix("admin.info.ip", "last_ip", 
                        account.getLastIp() != null ? account.getLastIp() : "N/A"));
                    sender.sendMessage(messages.getMessageNoPrefix("admin.info.premium", "premium", String.valueOf(account.isPremium())));
                    // 2FA is reported as enabled whenever a TOTP secret is stored; no other field
                    // is checked.
                    sender.sendMessage(messages.getMessageNoPrefix("admin.info.2fa", "2fa_enabled", 
                        String.valueOf(account.getTotpSecret() != null)));
                    sender.sendMessage(messages.getMessageNoPrefix("admin.info.footer"));
                });
            } catch (SQLException e) {
                // The detail goes only to the server log; the sender sees the generic admin.error
                // text.
                plugin.getLogger().severe("Database error: " + e.getMessage());
                Bukkit.getScheduler().runTask(plugin, () -> 
                    sender.sendMessage(messages.getMessage("admin.error")));
            }
        });
        
        return true;
    }
    
    /**
     * Reports the total and premium account counts from two separate queries.
     */
    private boolean handleAccounts(final CommandSender sender) {
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                // The queries run one after another; if the first throws, the second is skipped
                // and only the error message is sent.
                final int count = database.getAccountCount();
                final int premiumCount = database.getPremiumAccountCount();
                
                Bukkit.getScheduler().runTask(plugin, () -> {
                    sender.sendMessage(messages.getMessage("admin.accounts-count", "count", String.valueOf(count)));
                    sender.sendMessage(messages.getMessage("admin.accounts-premium-count", "count", String.valueOf(premiumCount)));
                });
            } catch (SQLException e) {
                plugin.getLogger().severe("Database error: " + e.getMessage());
                Bukkit.getScheduler().runTask(plugin, () -> 
                    sender.sendMessage(messages.getMessage("admin.error")));
            }
        });
        
        return true;
    }
    
    /**
     * Logs in an online player without a password, on the main thread, because it needs the live
     * Player object.
     */
    private boolean handleForceLogin(final CommandSender sender, final String[] args) {
        if (args.length < 2) {
            sender.sendMessage(messages.getMessage("admin.usage.forcelogin"));
            return true;
        }
        
        final Player target = Bukkit.getPlayer(args[1]);
        if (target == null) {
            sender.sendMessage(messages.getMessage("admin.player-not-online", "player", args[1]));
            return true;
        }
        
        // The session is bound to the player's current connection address, the same value the
        // dupeip lookup reads for online players.
        final String ip = target.getAddress().getAddress().getHostAddress();
        sessionManager.createSession(target.getUniqueId(), ip);
        // Session and authenticated flag are both set; force logout clears the same two, keyed by
        // the same UUID.
        plugin.setAuthenticated(target.getUniqueId(), true);
        
        // Lobby teleport wins when enabled (default true); restoring the saved position is tried
        // only when teleport is off and restore-position is on. With both off the player stays
        // where they are.
        if (plugin.getConfig().getBoolean("spawn.teleport-to-lobby", true)) {
            spawnManager.teleportToSpawn(target, SpawnType.JOIN);
        } else if (plugin.getConfig().getBoolean("spawn.restore-position", true)) {
            spawnManager.restorePlayer(target);
        }
        
        // Listeners get the same success event as for a normal login, so their reactions also run
        // for forced logins.
        Bukkit.getPluginManager().callEvent(new PlayerLoginSuccessEvent(target, false));
        sender.sendMessage(messages.getMessage("admin.force-login-success", "player", target.getName()));
        target.sendMessage(messages.getMessage("login.success", "player", target.getName()));
        
        return true;
    }
    
    /**
     * Only ends the session and clears the authenticated flag; the target is neither kicked nor
     * told.
     */
    private boolean handleForceLogout(final CommandSender sender, final String[] args) {
        if (args.length < 2) {
            sender.sendMessage(messages.getMessage("admin.usage.forcelogout"));
            return true;
        }
        
        final Player target = Bukkit.getPlayer(args[1]);
        if (target == null) {
            sender.sendMessage(messages.getMessage("admin.player-not-online", "player", args[1]));
            return true;
        }
        
        // Must match force login's keys: the session and the flag are both removed by UUID.
        sessionManager.removeSession(target.getUniqueId());
        plugin.removeAuthenticated(target.getUniqueId());
        
        sender.sendMessage(messages.getMessage("admin.force-logout-success", "player", target.getName()));
        
        return true;
    }
    
    /**
     * Needs both a name and a new password; the password is taken from args[2] as typed.
     */
    private boolean handleChangePass(final CommandSender sender, final String[] args) {
        if (args.length < 3) {
            sender.sendMessage(messages.getMessage("admin.usage.changepass"));
            return true;
        }
        
        final String playerName = args[1];
        final String newPassword = args[2];
        
        // Lookup, hashing and update all run async, so a costly hash such as BCRYPT does not stall
        // the server thread.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                final Optional<PlayerAccount> accountOpt = database.getAccountByUsername(playerName);
                if (accountOpt.isEmpty()) {
                    Bukkit.getScheduler().runTask(plugin, () -> 
                        sender.sendMessage(messages.getMessage("admin.player-not-found", "player", playerName)));
                    return;
                }
                
                final PlayerAccount account = accountOpt.get();
                // Defaults are BCRYPT with 10 rounds when the config has no value, so the hash
                // matches what the rest of the plugin produces.
                final String algorithm = plugin.getConfig().getString("password.algorithm", "BCRYPT");
                final int bcryptRounds = plugin.getConfig().getInt("password.bcrypt-rounds", 10);
                // Only the hash is stored on the account object; the plain password is not written
                // anywhere.
                final String hashedPassword = PasswordUtils.hashPassword(newPassword, algorithm, bcryptRounds);
                
                account.setPassword(hashedPassword);
                // The account is fully updated before the main-thread task runs, so a kicked
                // player reconnects to the new password.
                database.updateAccount(account);
                
                Bukkit.getScheduler().runTask(plugin, () -> {
                    sender.sendMessage(messages.getMessage("admin.changepass-success", "player", playerName));
                    // The player is looked up again on the main thread, so whoever is online under
                    // that name when the task runs is kicked.
                    Player target = Bukkit.getPlayer(playerName);
                    if (target != null) {
                        target.kickPlayer(messages.getMessageNoPrefix("admin.kick.password-changed"));
                    }
                });
            } catch (SQLException e) {
                plugin.getLogger().severe("Database error: " + e.getMessage());
                Bukkit.getScheduler().runTask(plugin, () -> 
                    sender.sendMessage(messages.getMessage("admin.error")));
            }
        });
        
        return true;
    }
    
    /**
     * Removes a stored account by name and kicks the matching online player after the delete
     * succeeds.
     */
    private boolean handleUnregister(final CommandSender sender, final String[] args) {
        if (args.length < 2) {
            sender.sendMessage(messages.getMessage("admin.usage.unregister"));
            return true;
        }
        
        final String playerName = args[1];
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                final Optional<PlayerAccount> accountOpt = database.getAccountByUsername(playerName);
                if (accountOpt.isEmpty()) {
                    Bukkit.getScheduler().runTask(plugin, () -> 
                        sender.sendMessage(messages.getMessage("admin.player-not-found", "player", playerName)));
                    return;
                }
                
                final PlayerAccount account = accountOpt.get();
                // The row is removed by the account's offline UUID, not by the typed name.
                database.deleteAccount(account.getOfflineUuid());
                
                Bukkit.getScheduler().runTask(plugin, () -> {
                    // Kicking after the delete means a player who rejoins finds no account.
                    final Player target = Bukkit.getPlayer(playerName);
                    if (target != null) {
                        target.kickPlayer(messages.getMessageNoPrefix("admin.kick.unregistered"));
                    }
                    sender.sendMessage(messages.getMessage("admin.unregister-success", "player", playerName));
                });
            } catch (SQLException e) {
                plugin.getLogger().severe("Database error: " + e.getMessage());
                Bukkit.getScheduler().runTask(plugin, () -> 
                    sender.sendMessage(messages.getMessage("admin.error")));
            }
        });
        
        return true;
    }
    
    /**
     * Checks its own usage first so a bare delete shows the delete usage text; after the warning
     * it does exactly what unregister does.
     */
    private boolean handleDelete(final CommandSender sender, final String[] args) {
        if (args.length < 2) {
            sender.sendMessage(messages.getMessage("admin.usage.delete"));
            return true;
        }
        // The warning is sent before the unregister work is scheduled, so it always precedes the
        // success or error line.
        sender.sendMessage(messages.getMessage("admin.delete-warning"));
        return handleUnregister(sender, args);
    }
    
    /**
     * Lists accounts sharing an address, given either an online player's name or an address
     * string.
     */
    private boolean handleDupeIp(final CommandSender sender, final String[] args) {
        if (args.length < 2) {
            sender.sendMessage(messages.getMessage("admin.usage.dupeip"));
            return true;
        }
        
        final String target = args[1];
        final Player player = Bukkit.getPlayer(target);
        // An online match supplies its current address; otherwise the argument itself is queried
        // as the address, so an offline player's name finds whatever accounts are stored under
        // that literal text.
        final String ip = player != null ? player.getAddress().getAddress().getHostAddress() : target;
        
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                // An empty list still produces the header, with no entry lines below it.
                final List<PlayerAccount> accounts = database.getAccountsByIp(ip);
                
                Bukkit.getScheduler().runTask(plugin, () -> {
                    sender.sendMessage(messages.getMessage("admin.dupeip-header", "ip", ip));
                    for (PlayerAccount acc : accounts) {
                        sender.sendMessage(messages.getMessage("admin.dupeip-entry", 
                            "player", acc.getUsername(), 
                            "date", TimeFormatter.formatTimestamp(acc.getRegistrationDate())));
                    }
                });
            } catch (SQLException e) {
                plugin.getLogger().severe("Database error: " + e.getMessage());
                Bukkit.getScheduler().runTask(plugin, () -> 
                    sender.sendMessage(messages.getMessage("admin.error")));
            }
        });
        
        return true;
    }
    
    /**
     * Deletes accounts inactive for the given number of days and reports how many were removed.
     */
    private boolean handlePurge(final CommandSender sender, final String[] args) {
        if (args.length < 2) {
            sender.sendMessage(messages.getMessage("admin.usage.purge"));
            return true;
        }
        
        try {
            // Parsed on the main thread before scheduling, so "abc" gets errors.invalid-number at
            // once and no task is started.
            final int days = Integer.parseInt(args[1]);
            Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                try {
                    // The purge count and the day count are both echoed, so "purge 30" that
                    // removes 4 accounts reports 4 and 30.
                    final int count = database.purgeInactiveAccounts(days);
                    Bukkit.getScheduler().runTask(plugin, () -> 
                        sender.sendMessage(messages.getMessage("admin.purge-success", 
                            "count", String.valueOf(count), 
                            "days", String.valueOf(days))));
                } catch (SQLException e) {
                    plugin.getLogger().severe("Database error: " + e.getMessage());
                    Bukkit.getScheduler().runTask(plugin, () -> 
                        sender.sendMessage(messages.getMessage("admin.error")));
                }
            });
        } catch (NumberFormatException e) {
            // Only the parse failure is caught here; database errors inside the async task are
            // handled by its own catch.
            sender.sendMessage(messages.getMessage("errors.invalid-number"));
        }
        
        return true;
    }
    
    /**
     * Passes the full argument array, including args[0], through to SpawnCommand unchanged.
     */
    private boolean handleSpawn(final CommandSender sender, final String[] args) {
        return spawnCommand.execute(sender, args);
    }

    /**
     * Migrates the current database into the configured target database,
     * or shows the migration status with {@code status}. OP-only.
     */
    private boolean handleMigrateDb(final CommandSender sender, final String[] args) {
        // This OP check comes on top of the permission check in onCommand, so both are needed.
        if (!sender.isOp()) {
            sender.sendMessage(messages.getMessage("admin.migratedb.op-only"));
            return true;
        }

        // Exactly "migratedb status" shows the status; "migratedb status x" falls through to the
        // usage message below.
        if (args.length == 2 && args[1].equalsIgnoreCase("status")) {
            Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                try {
                    DatabaseMigrationService service = new DatabaseMigrationService(plugin);
                    DatabaseMigrationService.MigrationStatus status = service.getMigrationStatus();
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        sender.sendMessage(messages.getMessage("admin.migratedb.status.header",
                            "source", status.getSourceType(),
                            "target", status.getTargetType()));
                        sender.sendMessage(messages.getMessage("admin.migratedb.status.accounts",
                            "count", String.valueOf(status.getTargetAccounts())));
                        sender.sendMessage(messages.getMessage("admin.migratedb.status.sessions",
                            "count", String.valueOf(status.getTargetSessions())));
                        sender.sendMessage(messages.getMessage(status.isTargetEmpty()
                            ? "admin.migratedb.status.empty"
                            : "admin.migratedb.status.not-empty"));
                    });
                } catch (Exception e) {
                    plugin.getLogger().warning("Database migration status failed: " + e.getMessage());
                    Bukkit.getScheduler().runTask(plugin, () ->
                        sender.sendMessage(messages.getMessage("admin.migratedb.failed", "error",
                            e.getMessage() != null ? e.getMessage() : "unknown error")));
                }
            });
            return true;
        }

        // Any other extra argument is rejected, so only a bare "migratedb" starts a migration.
        if (args.length != 1) {
            sender.sendMessage(messages.getMessage("admin.usage.migratedb"));
            return true;
        }

        // Sent before the async work so the sender knows the migration started even if it takes a
        // long time.
        sender.sendMessage(messages.getMessage("admin.migratedb.started"));

        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                // A new service is built for each run; status and migration share no state between
                // calls.
                DatabaseMigrationService service = new DatabaseMigrationService(plugin);
                DatabaseMigrationService.MigrationResult result = service.migrateCurrentDatabase();

                Bukkit.getScheduler().runTask(plugin, () ->
                    sender.sendMessage(messages.getMessage("admin.migratedb.success",
                        "source", result.getSourceType(),
                        "target", result.getTargetType(),
                        "accounts", String.valueOf(result.getMigratedAccounts()),
                        "sessions", String.valueOf(result.getMigratedSessions()))));
            } catch (Exception e) {
                plugin.getLogger().warning("Database migration failed: " + e.getMessage());
                Bukkit.getScheduler().runTask(plugin, () ->
                    sender.sendMessage(messages.getMessage("admin.migratedb.failed", "error",
                        e.getMessage() != null ? e.getMessage() : "unknown error")));
            }
        });

        return true;
    }

    /**
     * Handles {@code /crafterslogin import <authme|nlogin> <jdbc-url> [user] [pass]}.
     * Imports accounts from AuthMe or nLogin into the current database. OP-only.
     */
    private boolean handleImport(final CommandSender sender, final String[] args) {
        // Requires OP in addition to crafterslogin.admin.import or the master node.
        if (!sender.isOp()) {
            sender.sendMessage(messages.getMessage("admin.no-permission"));
            return true;
        }
        // Needs at least the source and the JDBC URL; user and password are optional extra
        // arguments.
        if (args.length < 3) {
            sender.sendMessage(messages.colorize(
                "&eUsage: &b/crafterslogin import <authme|nlogin> <jdbc-url> [db-user] [db-password]\n" +
                "&7Example (same MySQL): &f/crafterslogin import authme jdbc:mysql://localhost/authme root secret\n" +
                "&7Example (SQLite):     &f/crafterslogin import nlogin jdbc:sqlite:/path/to/nLogin.db"));
            return true;
        }
        String sourceArg = args[1].toLowerCase();
        PluginImportService.SourcePlugin source;
        try {
            // The name is lowercased then uppercased, so "AuthMe" becomes AUTHME; any name with no
            // matching enum constant is rejected.
            source = PluginImportService.SourcePlugin.valueOf(sourceArg.toUpperCase());
        } catch (IllegalArgumentException e) {
            sender.sendMessage(messages.colorize("&cUnknown source plugin. Use: authme or nlogin"));
            return true;
        }
        String jdbcUrl  = args[2];
        // A missing user leaves an empty string, which later selects the connection call without
        // credentials; a password without a user is ignored.
        String dbUser   = args.length >= 4 ? args[3] : "";
        String dbPass   = args.length >= 5 ? args[4] : "";

        sender.sendMessage(messages.colorize("&eStarting import from &b" + source.name() + "&e... This may take a while."));

        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            // Load driver
            try {
                // The driver is picked by URL prefix; an unmatched prefix asks for an empty class
                // name, and any load failure is ignored, leaving DriverManager to find a driver
                // itself.
                Class.forName(jdbcUrl.startsWith("jdbc:mysql")  ? "com.mysql.cj.jdbc.Driver" :
                              jdbcUrl.startsWith("jdbc:sqlite") ? "org.sqlite.JDBC" :
                              jdbcUrl.startsWith("jdbc:h2")     ? "dev.zentetix.crafterslogin.libs.h2.Driver" : "");
            } catch (ClassNotFoundException | IllegalArgumentException ignored) {}

            // Try-with-resources closes the source connection after the import, whether it
            // succeeds or throws.
            try (Connection conn = dbUser.isEmpty()
                ? DriverManager.getConnection(jdbcUrl)
                : DriverManager.getConnection(jdbcUrl, dbUser, dbPass)) {

                PluginImportService importService = new PluginImportService(plugin);
                // The import reads from this external connection and writes into the plugin's
                // current database, reporting imported, skipped and error counts.
                PluginImportService.ImportResult result = importService.importFrom(conn, source);

                Bukkit.getScheduler().runTask(plugin, () ->
                    sender.sendMessage(messages.colorize(
                        "&a&lImport complete!\n" +
                        "&7Source: &f" + result.getSource().name() + "\n" +
                        "&7Imported: &a" + result.getImported() + "\n" +
                        "&7Skipped (already exist): &e" + result.getSkipped() + "\n" +
                        "&7Errors: &c" + result.getErrors())));

            } catch (Exception e) {
                // Connection and import failures both land here; the full stack trace is logged
                // and the sender gets the exception message.
                plugin.getLogger().log(Level.WARNING, "[Import] Failed", e);
                Bukkit.getScheduler().runTask(plugin, () ->
                    sender.sendMessage(messages.colorize("&cImport failed: &f" + e.getMessage())));
            }
        });

        return true;
    }
}
