/*
 * Gates each joining player behind authentication. On join the player is hidden and isolated and
 * held to an optional cap on players per IP, and the proxy is asked to verify his session. Five
 * ticks later the auto-login paths are tried in order: Bedrock through the Floodgate hook, then
 * the premium markers, then a stored session or IP auto-login from the database. If none applies,
 * the player gets a login or register prompt with a timeout kick and an action-bar countdown.
 * concurrentPerIp and countedPlayers are shared with onPlayerQuit, and each path that logs the
 * player in sets the authenticated flag and fires PlayerLoginSuccessEvent.
 */
package dev.zentetix.crafterslogin.listeners;

import com.google.inject.Inject;

import dev.zentetix.crafterslogin.CraftersLogin;
import dev.zentetix.crafterslogin.api.events.PlayerLoginSuccessEvent;
import dev.zentetix.crafterslogin.database.DatabaseManager;
import dev.zentetix.crafterslogin.hooks.CraftersStaffSynergyHook;
import dev.zentetix.crafterslogin.hooks.FloodgateHook;
import dev.zentetix.crafterslogin.managers.MessageManager;
import dev.zentetix.crafterslogin.managers.SessionManager;
import dev.zentetix.crafterslogin.managers.SpawnManager;
import dev.zentetix.crafterslogin.models.PlayerAccount;
import dev.zentetix.crafterslogin.models.SpawnType;

import java.sql.SQLException;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Listener that handles player join events.
 * Manages isolation, auto-login for premium/Floodgate players, and join-time security checks.
 */
public class PlayerJoinListener implements Listener {

    private final CraftersLogin plugin;
    private final DatabaseManager database;
    private final MessageManager messages;
    private final SessionManager sessionManager;
    private final SpawnManager spawnManager;

    // Max concurrent-sessions-per-IP tracking
    private final ConcurrentHashMap<String, AtomicInteger> concurrentPerIp =
            new ConcurrentHashMap<>();

    // Players whose join was counted in concurrentPerIp
    private final Set<UUID> countedPlayers = ConcurrentHashMap.newKeySet();

    /**
     * The managers are read from the plugin only once, here, so the plugin must have them ready
     * before it builds this listener. The isolation loop and the hook lookups call plugin getters
     * directly instead.
     */
    @Inject
    public PlayerJoinListener(CraftersLogin plugin) {
        this.plugin = plugin;
        this.database = plugin.getDatabase();
        this.messages = plugin.getMessageManager();
        this.sessionManager = plugin.getSessionManager();
        this.spawnManager = plugin.getSpawnManager();
    }

    /**
     * Runs at HIGHEST priority, after lower-priority join handlers. Bypass holders are marked
     * authenticated and skip every later step, including the IP count, so their quit never
     * decrements it.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();

        // Bypass check
        if (player.hasPermission("crafterslogin.bypass")) {
            plugin.setAuthenticated(player.getUniqueId(), true);
            return;
        }

        // This IP string keys both the per-IP counter and the sessions created below, and
        // onPlayerQuit derives the same string to decrement the counter.
        String ip = player.getAddress().getAddress().getHostAddress();

        // Quick isolation - hide isolated players from the joining player
        for (Player online : Bukkit.getOnlinePlayers()) {
            // Hides players who are still isolated from the newcomer; isolatePlayer below then
            // hides the newcomer from everyone else.
            if (plugin.getSpawnManager().isIsolated(online)) {
                player.hidePlayer(plugin, online);
            }
        }

        // Max concurrent sessions per IP
        int maxConcurrent = plugin.getConfig().getInt("security.max-concurrent-per-ip", 0);
        // A value of 0 or less, the default, turns the cap off and nothing is counted. With a cap
        // of 2, the first two joins from one IP raise the count to 1 and 2, and the third sees 2
        // >= 2 and is kicked. The kicked player is never added to countedPlayers, so his quit
        // leaves the count at 2.
        if (maxConcurrent > 0) {
            AtomicInteger count = concurrentPerIp.computeIfAbsent(ip, k -> new AtomicInteger(0));
            if (count.get() >= maxConcurrent) {
                player.kickPlayer(messages.getMessage("restrictions.ip-max-connections", "max", String.valueOf(maxConcurrent)));
                return;
            }
            // The UUID is recorded so onPlayerQuit decrements only for joins that were actually
            // counted.
            count.incrementAndGet();
            countedPlayers.add(player.getUniqueId());
        }

        // Ask the proxy to verify an existing network session
        if (plugin.getConfig().getBoolean("network-sessions.remember-during-proxy-connection", true)) {
            // Default is true. Whatever the proxy answers is handled elsewhere, so the async
            // account check below returns early if the player has already been authenticated by
            // then.
            plugin.getProxyMessagingManager().requestSessionVerify(player);
        }

        // Clear chat
        for (int i = 0; i < 50; i++) {
            // Fifty empty lines push earlier chat out of view.
            player.sendMessage("");
        }

        // Save original location
        plugin.savePlayerOriginalLocation(player.getUniqueId(), player.getLocation());

        // Hide player from others and hide all others from player
        spawnManager.isolatePlayer(player);

        // Deferred checks shortly after join
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // This task runs 5 ticks after join, and the player may have left in the meantime.
            if (!player.isOnline()) return;

            // --- CRAFTERS SYNERGY: Defer Staff Mode AFTER event processing ---
            CraftersStaffSynergyHook synergy = plugin.getSynergyHook();
            // The flags are stored before the modes are turned off, so SynergyRestoreListener can
            // turn them back on when PlayerLoginSuccessEvent fires. Nothing is stored when neither
            // mode is active.
            if (synergy != null && synergy.isAvailable()) {
                boolean wasStaff = synergy.isStaffModeActive(player);
                boolean wasVanish = synergy.isVanishActive(player);
                
                if (wasStaff || wasVanish) {
                    // Save state for restoration after login succeeds
                    plugin.getSynergyStateStore().store(player.getUniqueId(), wasStaff, wasVanish);
                    // Disable flags while the player authenticates
                    if (wasStaff) {
                        synergy.disableStaffMode(player);
                    }
                    if (wasVanish) {
                        synergy.disableVanish(player);
                    }
                    plugin.getLogger().info("[Crafters Synergy] Temporarily suspended for " + player.getName() + 
                            " [StaffMode=" + wasStaff + ", Vanish=" + wasVanish + "] during authentication.");
                }
            }

            FloodgateHook floodgate = plugin.getFloodgateHook();
            // Bedrock players are authenticated at once on this main-thread tick. The account
            // insert runs asynchronously, and the restore and the success event run on a later
            // tick.
            if (floodgate != null && floodgate.isAvailable() && floodgate.isBedrockPlayer(player)) {
                plugin.getLogger().info("[Floodgate] Bedrock auto-login for " + player.getName() + " (Xbox Live verified)");
                sessionManager.createSession(player.getUniqueId(), ip);
                plugin.setAuthenticated(player.getUniqueId(), true);
                
                // Auto-register in DB if not present
                Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                    try {
                        Optional<PlayerAccount> accountOpt = database.getAccountByUsername(player.getName());
                        if (accountOpt.isEmpty()) {
                            // The lookup is by name, and an existing account is left untouched. A
                            // new one is built with an empty string and null in the third and
                            // fourth arguments and true as the last, and it records the current
                            // IP.
                            PlayerAccount bedrockAccount = new PlayerAccount(player.getName(), player.getUniqueId(), "", null, true);
                            bedrockAccount.setLastIp(ip);
                            database.createAccount(bedrockAccount);
                            plugin.getLogger().info("[Floodgate] Registered new Bedrock account: " + player.getName());
                        }
                    } catch (Exception e) {
                        // A failure is only logged; the player stays authenticated even if no
                        // account row was written.
                        plugin.getLogger().warning("[Floodgate] DB error for Bedrock player " + player.getName() + ": " + e.getMessage());
                    }
                });
                
                // Restore and teleport on Sync thread
                Bukkit.getScheduler().runTask(plugin, () -> {
                    // Inventory and visibility are always restored. The teleport happens only when
                    // a JOIN spawn is set.
                    spawnManager.restoreInventoryAndVisibility(player);
                    if (spawnManager.hasSpawn(SpawnType.JOIN)) {
                        spawnManager.teleportToSpawn(player, SpawnType.JOIN);
                    }
                    player.sendMessage(messages.getMessageNoPrefix("premium.auto-login"));
                    Bukkit.getPluginManager().callEvent(new PlayerLoginSuccessEvent(player, true));
                });
                return;
            }

            // Any one of three markers is enough: the fastlogin metadata key, or a premium flag
            // stored by UUID or by name.
            boolean premiumByFastLogin = player.hasMetadata("fastlogin");
            boolean premiumByUuid = plugin.isPremiumAuthenticated(player.getUniqueId());
            boolean premiumByName = plugin.isPremiumAuthenticatedByName(player.getName());

            if (premiumByFastLogin || premiumByUuid || premiumByName) {
                // The label follows the first true marker in the order metadata, name, UUID. For
                // example, with the name and UUID flags both true, the name label is logged.
                String authSource = premiumByFastLogin ? " (FastLogin verified)" : premiumByName ? " (ProtocolLib verified)" : " (Velocity)";
                plugin.getLogger().info("[Premium] Auto-login for " + player.getName() + authSource);
                sessionManager.createSession(player.getUniqueId(), ip);
                plugin.setAuthenticated(player.getUniqueId(), true);
                // Only the name-keyed flag is cleared here; the UUID-keyed flag is cleared in
                // onPlayerQuit.
                plugin.clearPremiumAuthenticationByName(player.getName());
                player.sendMessage(messages.getMessageNoPrefix("premium.auto-login"));
                Bukkit.getPluginManager().callEvent(new PlayerLoginSuccessEvent(player, true));
                return;
            }

            // Database and session checks run async
            Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                // Checked again because the proxy reply or another path may have authenticated the
                // player while this task waited in the queue.
                if (!player.isOnline() || plugin.isAuthenticated(player.getUniqueId())) return;
                try {
                    Optional<PlayerAccount> accountOpt = database.getAccountByUsername(player.getName());
                    
                    if (accountOpt.isPresent()) {
                        PlayerAccount account = accountOpt.get();
                        long now = System.currentTimeMillis();

                        // tryRestoreSession is always called first. If it fails, IP auto-login
                        // needs a non-premium account with auto-login on, a last IP equal to this
                        // one, and a current time not past getAutoLoginUntil. With an until of
                        // 1000 ms, now = 1000 passes and now = 1001 fails.
                        if (sessionManager.tryRestoreSession(player.getUniqueId(), ip) || (!account.isPremium() && account.isAutoLoginEnabled() &&
                                account.getLastIp() != null && account.getLastIp().equals(ip) &&
                                now <= account.getAutoLoginUntil())) {
                            
                            // IP auto-login is completed on the main thread
                            Bukkit.getScheduler().runTask(plugin, () -> {
                                // A fresh session is created even when one was just restored, and
                                // that happens before the flag is set and the staff 2FA check
                                // runs.
                                plugin.getLogger().info("[AutoLogin] IP auto-login for " + player.getName());
                                sessionManager.createSession(player.getUniqueId(), ip);
                                plugin.setAuthenticated(player.getUniqueId(), true);
                                
                                // CHECK STAFF SECURITY (2FA)
                                plugin.getStaffSecurityManager().checkStaffSecurity(player, account, ip);
                                
                                Bukkit.getPluginManager().callEvent(new PlayerLoginSuccessEvent(player, true));
                                player.sendMessage(messages.getMessageNoPrefix("premium.auto-login"));
                            });
                            return;
                        }
                    }
                } catch (SQLException e) {
                    // Only SQLException is caught here. After logging, the player falls through to
                    // the normal prompt flow.
                    plugin.getLogger().severe("Database error while checking standalone premium account: " + e.getMessage());
                }

                // Normal flow: Need to check if account exists again or proceed
                handleNormalJoin(player, ip);
                
                // Notify admins of pending removals if they just joined
                if (player.hasPermission("crafterslogin.admin.2fa") || player.isOp()) {
                    // The set of pending removals is read on this async thread. Admins see its
                    // size and each entry 20 ticks later on the main thread, if they are still
                    // online.
                    Set<String> pending = plugin.getTwoFactorService().getPendingRemovals();
                    if (!pending.isEmpty()) {
                        Bukkit.getScheduler().runTaskLater(plugin, () -> {
                            if (player.isOnline()) {
                                player.sendMessage(messages.colorize("&c[2FA Admin] &eHay " + pending.size() + " solicitudes de remoción de 2FA pendientes."));
                                for (String req : pending) {
                                    player.sendMessage(messages.colorize("&7- &b" + req));
                                }
                            }
                        }, 20L);
                    }
                }
            });
        }, 5L);
    }

    /**
     * Track when players leave to clean up concurrent sessions map.
     */
    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        // Removing the UUID from countedPlayers first means each counted join is decremented at
        // most once. For example, two counted players from one IP leave: the count goes 2, 1, 0,
        // and the entry is dropped at 0.
        Player player = event.getPlayer();
        if (countedPlayers.remove(player.getUniqueId()) && player.getAddress() != null) {
            String ip = player.getAddress().getAddress().getHostAddress();
            AtomicInteger count = concurrentPerIp.get(ip);
            if (count != null) {
                int remaining = count.decrementAndGet();
                if (remaining <= 0) {
                    concurrentPerIp.remove(ip);
                }
            }
        }
        // The UUID-keyed premium flag is cleared for every quitting player, including bypass
        // holders.
        plugin.clearPremiumAuthentication(player.getUniqueId());
    }

    /**
     * Looks up the account by name on an async thread. Then, on the main thread, it keeps the
     * player isolated, teleports him, prompts login or register depending on whether an account
     * exists, and starts the timeout kick and the countdown. A database error kicks the player
     * instead.
     */
    private void handleNormalJoin(Player player, String ip) {
        // Run database check on async thread
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            // Check for account
            if (!player.isOnline()) return;
            
            try {
                Optional<PlayerAccount> accountOpt = database.getAccountByUsername(player.getName());

                // Teleportation and messaging must be on Sync thread
                Bukkit.getScheduler().runTask(plugin, () -> {
                    // Skips all remaining steps if the player left or was authenticated while the
                    // lookup ran.
                    if (!player.isOnline() || plugin.isAuthenticated(player.getUniqueId())) return;

                    // Keep player isolated
                    spawnManager.isolatePlayer(player);

                    // Teleport to auth spawn (or join spawn as fallback)
                    if (accountOpt.isPresent()) {
                        // Both branches choose the same target: the AUTH spawn if set, otherwise
                        // the JOIN spawn, otherwise no teleport.
                        if (spawnManager.hasSpawn(SpawnType.AUTH)) {
                            spawnManager.teleportToSpawn(player, SpawnType.AUTH);
                        } else if (spawnManager.hasSpawn(SpawnType.JOIN)) {
                            spawnManager.teleportToSpawn(player, SpawnType.JOIN);
                        }
                    } else {
                        if (spawnManager.hasSpawn(SpawnType.AUTH)) {
                            spawnManager.teleportToSpawn(player, SpawnType.AUTH);
                        } else if (spawnManager.hasSpawn(SpawnType.JOIN)) {
                            spawnManager.teleportToSpawn(player, SpawnType.JOIN);
                        }
                    }

                    // Send appropriate message based on GUI mode
                    String authMode = plugin.getConfig().getString("authentication.type", "CHAT").trim();

                    // SIGN, trimmed and compared ignoring case, selects the short GUI prompts. Any
                    // other value, including the default CHAT, selects the chat prompts.
                    if (authMode.equalsIgnoreCase("SIGN")) {
                        // Sign GUI mode - send minimal message (no chat spam)
                        if (accountOpt.isPresent()) {
                            player.sendMessage(messages.getMessage("gui.prompt-login"));
                        } else {
                            player.sendMessage(messages.getMessage("gui.prompt-register"));
                        }
                    } else {
                        // Chat mode (default) - send traditional messages
                        if (accountOpt.isPresent()) {
                            player.sendMessage(messages.getMessage("login.prompt", "player", player.getName()));
                        } else {
                            // The register prompt is fetched raw and colorized, while the login
                            // prompt goes through getMessage with the player's name filled in.
                            player.sendMessage(messages.colorize(messages.get("register.prompt")));
                        }
                    }

                    // Start timeout countdown
                    int kickAfter = plugin.getConfig().getInt("security.kick-after-seconds", 60);
                    boolean timeoutEnabled = plugin.getConfig().getBoolean("security.enable-login-timeout", true);
                    // Seconds become ticks at 20 per second, so the default 60 gives 1200 ticks. A
                    // value of 0 or less schedules no kick, and the kick is skipped if the player
                    // has authenticated or left by then.
                    if (timeoutEnabled && kickAfter > 0) {
                        Bukkit.getScheduler().runTaskLater(plugin, () -> {
                            if (player.isOnline() && !plugin.isAuthenticated(player.getUniqueId())) {
                                player.kickPlayer(messages.getMessageNoPrefix("kick.timeout", "seconds", String.valueOf(kickAfter)));
                            }
                        }, kickAfter * 20L);
                    }

                    // Start action bar countdown
                    if (timeoutEnabled && plugin.getConfig().getBoolean("ui.actionbar-countdown", true)) {
                        // kickAfter is passed even when it is 0 or less; in that case the
                        // countdown cancels on its first run.
                        startActionBarCountdown(player, kickAfter, accountOpt.isPresent());
                    }
                });
            } catch (SQLException e) {
                // The kick is handed to the main thread because this catch block runs on the async
                // thread.
                plugin.getLogger().severe("Database error on join: " + e.getMessage());
                Bukkit.getScheduler().runTask(plugin, () -> 
                    player.kickPlayer(messages.getMessageNoPrefix("errors.database-kick"))
                );
            }
        });
    }

    /**
     * Starts a countdown in the action bar.
     */
    private void startActionBarCountdown(Player player, int seconds, boolean isLogin) {
        // A second switch, actionbar.enabled, is checked here on top of the ui.actionbar-countdown
        // check made by the caller.
        if (!plugin.getConfig().getBoolean("actionbar.enabled", true)) {
            return;
        }

        // Runs every 20 ticks starting at once, shows the remaining seconds and then decrements
        // them. With 3 it shows 3, 2 and 1, then cancels on the fourth run. It also cancels as
        // soon as the player leaves or authenticates.
        new BukkitRunnable() {
            int remaining = seconds;
            @Override
            public void run() {
                if (!player.isOnline() || plugin.isAuthenticated(player.getUniqueId())) {
                    cancel();
                    return;
                }

                if (remaining <= 0) {
                    cancel();
                    return;
                }

                String message;
                // isLogin picks the login countdown text when an account exists and the register
                // text otherwise.
                if (isLogin) {
                    message = messages.getMessageNoPrefix("actionbar.login-countdown", "seconds", String.valueOf(remaining));
                } else {
                    message = messages.getMessageNoPrefix("actionbar.register-countdown", "seconds", String.valueOf(remaining));
                }

                player.spigot().sendMessage(ChatMessageType.ACTION_BAR, new TextComponent(message));
                remaining--;
            }
        }.runTaskTimer(plugin, 0L, 20L);
    }
}
