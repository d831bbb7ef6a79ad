/*
 * Handles /register for players. In SIGN authentication mode it only opens the sign editor;
 * otherwise it runs brute-force and captcha gates on the main thread and then registers
 * asynchronously. The async path checks for an existing account, the per-IP registration limit,
 * the matching confirmation, the password rules and a compromised-password lookup, and any failure
 * replies through a main-thread task and stops. On success it hashes the password with the
 * configured algorithm, inserts the account and records the registration against the IP. Back on
 * the main thread it then creates the session, marks the player authenticated, syncs network
 * state, restores inventory, teleports to a spawn, fires the register and login-success events and
 * sends feedback.
 */
package dev.zentetix.crafterslogin.commands;

import dev.zentetix.crafterslogin.CraftersLogin;
import dev.zentetix.crafterslogin.api.events.PlayerLoginSuccessEvent;
import dev.zentetix.crafterslogin.api.events.PlayerRegisterEvent;
import dev.zentetix.crafterslogin.database.DatabaseManager;
import dev.zentetix.crafterslogin.managers.MessageManager;
import dev.zentetix.crafterslogin.managers.SessionManager;
import dev.zentetix.crafterslogin.managers.SpawnManager;
import dev.zentetix.crafterslogin.models.PlayerAccount;
import dev.zentetix.crafterslogin.models.SpawnType;
import dev.zentetix.crafterslogin.utils.PasswordUtils;
import dev.zentetix.crafterslogin.utils.PasswordValidator;
import dev.zentetix.crafterslogin.utils.UUIDUtils;

import java.sql.SQLException;
import java.util.Optional;

import org.bukkit.Bukkit;
import org.bukkit.Sound;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class RegisterCommand implements CommandExecutor {

    private final CraftersLogin plugin;
    private final DatabaseManager database;
    private final MessageManager messages;
    private final SessionManager sessionManager;
    /**
     * Written fully qualified because the simple name SecurityManager would otherwise refer to
     * java.lang.SecurityManager, which every file imports implicitly.
     */
    private final dev.zentetix.crafterslogin.managers.SecurityManager securityManager;
    private final SpawnManager spawnManager;

    /**
     * Fetches each manager once and caches it, so the plugin must already have built them; a
     * manager replaced on the plugin afterwards is not seen by this command.
     */
    public RegisterCommand(CraftersLogin plugin) {
        this.plugin = plugin;
        this.database = plugin.getDatabase();
        this.messages = plugin.getMessageManager();
        this.sessionManager = plugin.getSessionManager();
        this.securityManager = plugin.getSecurityManager();
        this.spawnManager = plugin.getSpawnManager();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(messages.getMessage("admin.no-console"));
            return true;
        }

        Player player = (Player) sender;
        
        // If SIGN mode is active and player executes /register, open custom sign editor instead of Chat prompt
        String authMode = plugin.getConfig().getString("authentication.type", "CHAT").trim();
        // The mode is trimmed and compared ignoring case, so " sign " selects sign mode. Any other
        // value, including the CHAT default, falls through to chat registration.
        if (authMode.equalsIgnoreCase("SIGN")) {
            plugin.getSignLoginManager().openRegisterSign(player);
            return true;
        }

        // This IP string feeds the brute-force, captcha, IP-limit, session and account records
        // below.
        String ip = player.getAddress().getAddress().getHostAddress();

        // Brute-Force Check
        String bruteForceBan = plugin.getBruteForceManager().checkIp(ip);
        // checkIp returns a message key when the IP is blocked and null otherwise. Only the
        // temporary-ban key has its minutes placeholder filled in.
        if (bruteForceBan != null) {
            String msg = messages.getMessageNoPrefix(bruteForceBan);
            if (bruteForceBan.equals("security.brute-force-temp-ban")) {
                msg = msg.replace("%crafterslogin_minutes%", String.valueOf(plugin.getBruteForceManager().getRemainingMinutes(ip)));
            }
            player.sendMessage(msg);
            return true;
        }

        // CAPTCHA Check
        if (plugin.getCaptchaManager().requiresCaptcha(player, ip, plugin.getBruteForceManager())) {
            // Opening the captcha ends this call, so no registration happens in the same
            // invocation.
            plugin.getCaptchaManager().openCaptcha(player);
            return true;
        }

        // Wrong argument count: tell the player they are already registered or show usage
        if (args.length != 2) {
            // Exactly two arguments, the password and its confirmation, are needed to register.
            // Otherwise an async lookup chooses the reply, and a failed lookup counts as not
            // registered, so the usage text is shown.
            Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                boolean isRegistered = false;
                try {
                    isRegistered = database.getAccountByUsername(player.getName()).isPresent();
                } catch (Exception ignored) {}
                // Copied into an effectively final local so the main-thread lambda can capture it.
                final boolean finalIsRegistered = isRegistered;

                Bukkit.getScheduler().runTask(plugin, () -> {
                    if (finalIsRegistered) {
                        player.sendMessage(messages.getMessageNoPrefix("register.already-registered"));
                    } else {
                        player.sendMessage(messages.getMessageNoPrefix("register.usage"));
                    }
                });
            });
            return true;
        }

        String password = args[0];
        String confirmPassword = args[1];

        // Register player asynchronously
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                // Check if already registered
                Optional<PlayerAccount> existingByName = database.getAccountByUsername(player.getName());
                // Matched by current name; an existing account stops here, before the IP limit is
                // consulted.
                if (existingByName.isPresent()) {
                    Bukkit.getScheduler().runTask(plugin, () ->
                            player.sendMessage(messages.getMessageNoPrefix("register.already-registered")));
                    return;
                }

                // Check IP limit (bypass by permission)
                if (!player.hasPermission("crafterslogin.bypass.ip-limit")) {
                    // Players with the bypass permission skip the limit entirely; for everyone
                    // else canRegister decides from the IP alone.
                    if (!securityManager.canRegister(ip)) {
                        Bukkit.getScheduler().runTask(plugin, () ->
                                player.sendMessage(messages.getMessageNoPrefix("register.ip-limit-reached")));
                        return;
                    }
                }

                // Check password confirmation
                if (!password.equals(confirmPassword)) {
                    Bukkit.getScheduler().runTask(plugin, () ->
                            player.sendMessage(messages.getMessageNoPrefix("register.password-mismatch")));
                    return;
                }

                // Validate password
                PasswordValidator validator = new PasswordValidator(plugin);
                String errorKey = validator.validatePassword(player, password);
                if (errorKey != null) {
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        String msg = messages.getMessageNoPrefix(errorKey);
                        // Only the too-short key carries a length placeholder. It is filled from
                        // the same setting with a default of 8; e.g. a min-length of 10 renders as
                        // "10".
                        if (errorKey.equals("security.password-too-short")) {
                            // Inject the dynamic min length
                            int minLen = plugin.getConfig().getInt("security.password-complexity.min-length", 8);
                            msg = msg.replace("%crafterslogin_min_length%", String.valueOf(minLen));
                        }
                        player.sendMessage(msg);
                    });
                    return;
                }

                // HaveIBeenPwned Check
                plugin.getHibpService().isPasswordCompromised(password).thenAccept(compromised -> {
                    // Everything from here to account creation runs inside this callback, once the
                    // compromised-password check delivers its result.
                    if (compromised) {
                        Bukkit.getScheduler().runTask(plugin, () ->
                                player.sendMessage(messages.getMessageNoPrefix("security.hibp-pwned")));
                        return;
                    }

                    // Hash password using configured algorithm
                    String algorithm = plugin.getConfig().getString("password.algorithm", "BCRYPT");
                    int bcryptRounds = plugin.getConfig().getInt("password.bcrypt-rounds", 10);
                    // The algorithm defaults to BCRYPT and the rounds to 10; PasswordUtils decides
                    // how each value is applied.
                    String hashedPassword = PasswordUtils.hashPassword(password, algorithm, bcryptRounds);

                    // Create account
                    PlayerAccount account = new PlayerAccount();
                    // Both the last IP and the registration IP start as the current IP. Last-seen
                    // and registration date are both set to the current time in epoch
                    // milliseconds.
                    account.setUsername(player.getName());
                    account.setUsernameLower(player.getName().toLowerCase());
                    account.setOfflineUuid(UUIDUtils.generateOfflineUUID(player.getName()));
                    account.setPassword(hashedPassword);
                    account.setLastIp(ip);
                    account.setRegistrationIp(ip);
                    account.setLastSeen(System.currentTimeMillis());
                    account.setRegistrationDate(System.currentTimeMillis());

                    try {
                        // The insert comes before recordRegistration, so a failed insert is not
                        // counted against the IP's registration limit.
                        database.createAccount(account);

                        // Update security manager
                        securityManager.recordRegistration(ip);

                        // Create session, set authenticated on main thread
                        Bukkit.getScheduler().runTask(plugin, () -> {
                            // The session and authenticated flag are set before inventory restore,
                            // teleport and the API events, so those events fire for a player
                            // already marked authenticated.
                            sessionManager.createSession(player.getUniqueId(), ip);
                            plugin.setAuthenticated(player.getUniqueId(), true);
                            
                            // Notify network sessions if configured
                            if (plugin.getConfig().getBoolean("network-sessions.enabled", true)) {
                                // network-sessions.enabled defaults to true, so both the network
                                // mark and the proxy auth-state message are sent unless the
                                // setting is turned off.
                                plugin.getNetworkSessionManager().markAuthenticated(player.getUniqueId(), ip);
                                plugin.getProxyMessagingManager().sendAuthState(player);
                            }

                            // Staff security checkpoint
                            plugin.getStaffSecurityManager().checkStaffSecurity(player, account, ip);

                            // Restore inventory and visibility
                            spawnManager.restoreInventoryAndVisibility(player);

                            // Teleport to FIRST_JOIN or JOIN spawn
                            if (spawnManager.hasSpawn(SpawnType.FIRST_JOIN)) {
                                // FIRST_JOIN takes priority over JOIN; if neither is configured,
                                // the player is not moved.
                                spawnManager.teleportToSpawn(player, SpawnType.FIRST_JOIN);
                            } else if (spawnManager.hasSpawn(SpawnType.JOIN)) {
                                spawnManager.teleportToSpawn(player, SpawnType.JOIN);
                            }
                            
                            // Fire API events
                            Bukkit.getPluginManager().callEvent(new PlayerRegisterEvent(player));
                            Bukkit.getPluginManager().callEvent(new PlayerLoginSuccessEvent(player, false));

                            player.sendMessage(messages.getMessageNoPrefix("register.success", "player", player.getName()));

                            // Title notification
                            if (plugin.getConfig().getBoolean("ui.use-title", true)) {
                                // Title timings are in ticks: 10 to fade in, 70 to stay and 20 to
                                // fade out.
                                player.sendTitle(
                                        messages.getMessageNoPrefix("titles.success.title"),
                                        messages.getMessageNoPrefix("titles.success.subtitle", "player", player.getName()),
                                        10, 70, 20
                                );
                            }

                            // Sound effect
                            if (plugin.getConfig().getBoolean("ui.use-sounds", true)) {
                                player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1.0f, 1.0f);
                            }
                        });
                    } catch (SQLException e) {
                        plugin.getLogger().severe("Database error during registration: " + e.getMessage());
                        // The driver's message text is searched for unique-key or constraint
                        // wording, so an insert that collides with an existing account reports
                        // already-registered instead of a generic error.
                        String errorMsg = e.getMessage();
                        Bukkit.getScheduler().runTask(plugin, () -> {
                            if (errorMsg.contains("Unique index") || errorMsg.contains("PRIMARY KEY") 
                                    || errorMsg.contains("Duplicate entry") || errorMsg.contains("violation")) {
                                player.sendMessage(messages.getMessageNoPrefix("register.already-registered"));
                            } else {
                                player.sendMessage(messages.getMessageNoPrefix("errors.generic"));
                            }
                        });
                    }
                });
            } catch (SQLException e) {
                // Covers database failures in the steps before the compromised-password check;
                // insert failures are handled by the inner catch.
                plugin.getLogger().severe("Database error during registration: " + e.getMessage());
                Bukkit.getScheduler().runTask(plugin,
                        () -> player.sendMessage(messages.getMessageNoPrefix("errors.generic")));
            }
        });

        return true;
    }
}
