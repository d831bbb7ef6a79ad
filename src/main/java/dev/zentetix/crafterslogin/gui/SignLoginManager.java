/*
 * Runs password login and registration through a client-side sign editor. openLoginSign and
 * openRegisterSign record a per-player mode, and sendSignAndOpen shows a fake sign two blocks
 * above the player and opens its editor three ticks later. The UPDATE_SIGN listener intercepts the
 * submitted text, restores the real block and hands the input, on the main thread, to login or
 * registration handling. Registration needs two submissions: the first is validated and cached,
 * and the second must match before an asynchronous bcrypt hash and account insert. The three
 * UUID-keyed maps are shared by packet, main and async threads, and cleanup clears a player's
 * entries.
 */
package dev.zentetix.crafterslogin.gui;

import at.favre.lib.crypto.bcrypt.BCrypt;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.ProtocolManager;
import com.comphenix.protocol.events.ListenerPriority;
import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.PacketEvent;
import com.comphenix.protocol.wrappers.BlockPosition;

import dev.zentetix.crafterslogin.CraftersLogin;
import dev.zentetix.crafterslogin.api.events.PlayerLoginSuccessEvent;
import dev.zentetix.crafterslogin.api.events.PlayerRegisterEvent;
import dev.zentetix.crafterslogin.database.DatabaseManager;
import dev.zentetix.crafterslogin.managers.MessageManager;
import dev.zentetix.crafterslogin.models.PlayerAccount;
import dev.zentetix.crafterslogin.models.SpawnType;
import dev.zentetix.crafterslogin.utils.PasswordValidator;
import dev.zentetix.crafterslogin.utils.UUIDUtils;

import java.sql.SQLException;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;

public class SignLoginManager {

    private final CraftersLogin plugin;
    private final DatabaseManager database;
    private final MessageManager messages;
    private final ProtocolManager protocolManager;

    /**
     * True means registration and false means login; the key's mere presence is what makes the
     * packet listener intercept a player's sign edits.
     */
    private final Map<UUID, Boolean> activeSignModes = new ConcurrentHashMap<>();
    /**
     * Holds the first registration entry until the confirmation matches, mismatches, or cleanup
     * runs.
     */
    private final Map<UUID, String> firstPinCache = new ConcurrentHashMap<>();
    /**
     * Remembers where each fake sign was shown, so the real block can be resent to the client.
     */
    private final Map<UUID, Location> signLocations = new ConcurrentHashMap<>();

    public SignLoginManager(CraftersLogin plugin) {
        this.plugin = plugin;
        this.database = plugin.getDatabase();
        this.messages = plugin.getMessageManager();
        this.protocolManager = ProtocolLibrary.getProtocolManager();
        registerPacketListener();
    }

    public void openLoginSign(Player player) {
        UUID uuid = player.getUniqueId();
        activeSignModes.put(uuid, false);

        String[] text = {
            "",
            "^^^^^^^^^^^^^^^",
            "Type your Password",
            ""
        };
        sendSignAndOpen(player, text);
    }

    public void openRegisterSign(Player player) {
        UUID uuid = player.getUniqueId();
        activeSignModes.put(uuid, true);
        // Clearing the cache makes the next submission count as the first entry.
        firstPinCache.remove(uuid);

        String[] text = {
            "",
            "^^^^^^^^^^^^^^^",
            "Type new Password",
            ""
        };
        sendSignAndOpen(player, text);
    }

    public void cleanup(UUID uuid) {
        activeSignModes.remove(uuid);
        firstPinCache.remove(uuid);
        restoreSignBlock(uuid);
    }

    public void restoreSignBlock(UUID uuid) {
        // The location is removed before the online check, so it is dropped even when the player
        // has left and the block is never resent.
        Location loc = signLocations.remove(uuid);
        Player player = Bukkit.getPlayer(uuid);
        if (loc != null && player != null && player.isOnline()) {
            // Sends the server's real block data back to the client, which replaces the fake sign.
            player.sendBlockChange(loc, loc.getBlock().getBlockData());
        }
    }

    private void sendSignAndOpen(Player player, String[] text) {
        UUID uuid = player.getUniqueId();

        // A player at Y 64 gets the sign at Y 66, and the clamp below caps it at two below the
        // world's max height, for example 318 when the max is 320.
        Location loc = player.getLocation().clone().add(0, 2, 0);
        if (loc.getBlockY() > loc.getWorld().getMaxHeight() - 2) {
            loc.setY(loc.getWorld().getMaxHeight() - 2);
        }
        signLocations.put(uuid, loc);

        // The modern material name is tried first, with the legacy name as a fallback.
        Material signMat = Material.getMaterial("OAK_WALL_SIGN");
        if (signMat == null) {
            signMat = Material.getMaterial("WALL_SIGN");
        }

        // Only this client sees the sign; the world's block is unchanged.
        player.sendBlockChange(loc, signMat.createBlockData());
        player.sendSignChange(loc, text);

        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // If cleanup removed the mode during the 3-tick delay, the editor is not opened.
            if (!player.isOnline() || !activeSignModes.containsKey(uuid)) return;

            try {
                PacketContainer openSign = protocolManager.createPacket(PacketType.Play.Server.OPEN_SIGN_EDITOR);
                openSign.getBlockPositionModifier().write(0, new BlockPosition(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ()));
                protocolManager.sendServerPacket(player, openSign);
            } catch (Exception e) {
                plugin.getLogger().warning("Failed to open sign GUI for " + player.getName());
            }
        }, 3L);
    }

    private void registerPacketListener() {
        protocolManager.addPacketListener(new PacketAdapter(plugin, ListenerPriority.NORMAL, PacketType.Play.Client.UPDATE_SIGN) {
            @Override
            public void onPacketReceiving(PacketEvent event) {
                Player player = event.getPlayer();
                UUID uuid = player.getUniqueId();

                // Sign edits from players with no active mode pass through untouched.
                if (!activeSignModes.containsKey(uuid)) return;

                // Cancelling stops the server from processing text for a sign that exists only on
                // the client.
                event.setCancelled(true);

                String[] lines = event.getPacket().getStringArrays().read(0);
                // Only the first line is read as the password; the other lines are ignored.
                String input = lines[0];
                if (input == null) input = "";
                input = input.trim();

                final String finalInput = input;
                // The mode is read here, before scheduling, so the handler uses the mode that was
                // active at submission time.
                final boolean isReg = activeSignModes.get(uuid);

                Bukkit.getScheduler().runTask(plugin, () -> {
                    restoreSignBlock(uuid);

                    // Empty input sends the too-short message with %min% set to 1 and reopens no
                    // sign, so the mode stays active.
                    if (finalInput.isEmpty()) {
                        player.sendMessage(messages.getMessage("gui.pin-too-short").replace("%min%", "1"));
                        return;
                    }

                    if (isReg) {
                        handleRegistrationConfirm(player, finalInput);
                    } else {
                        handleLoginConfirm(player, finalInput);
                    }
                });
            }
        });
    }

    private void handleLoginConfirm(Player player, String password) {
        UUID uuid = player.getUniqueId();

        // The account lookup and bcrypt verification run off the main thread, and their results
        // are applied back on it via runTask.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                Optional<PlayerAccount> accountOpt = database.getAccountByUsername(player.getName());
                if (accountOpt.isEmpty()) {
                    Bukkit.getScheduler().runTask(plugin, () -> player.sendMessage(messages.getMessage("login.not-registered")));
                    return;
                }
                PlayerAccount account = accountOpt.get();
                boolean matches = BCrypt.verifyer().verify(password.toCharArray(), account.getPassword()).verified;

                Bukkit.getScheduler().runTask(plugin, () -> {
                    if (matches) {
                        String ip = player.getAddress() != null ? player.getAddress().getAddress().getHostAddress() : "unknown";
                        plugin.getSessionManager().createSession(uuid, ip);
                        plugin.setAuthenticated(uuid, true);
                        plugin.getSpawnManager().restoreInventoryAndVisibility(player);
                        if (plugin.getSpawnManager().hasSpawn(SpawnType.JOIN)) plugin.getSpawnManager().teleportToSpawn(player, SpawnType.JOIN);
                        // Removing the mode stops further sign edits from being intercepted.
                        activeSignModes.remove(uuid);
                        player.sendMessage(messages.getMessageNoPrefix("login.success", "player", player.getName()));
                        Bukkit.getPluginManager().callEvent(new PlayerLoginSuccessEvent(player, false));
                    } else {
                        player.sendMessage(messages.getMessage("gui.incorrect-pin"));
                        // A wrong password puts the login mode back and shows a fresh sign.
                        openLoginSign(player);
                    }
                });
            } catch (SQLException e) {
                // On a database error no sign is reopened and the mode remains.
                Bukkit.getScheduler().runTask(plugin, () -> player.sendMessage(messages.getMessage("admin.error")));
            }
        });
    }

    private void handleRegistrationConfirm(Player player, String password) {
        UUID uuid = player.getUniqueId();
        // A null value means this submission is the first entry.
        String cachedFirst = firstPinCache.get(uuid);

        if (cachedFirst == null) {
            PasswordValidator validator = new PasswordValidator(plugin);
            String errorKey = validator.validatePassword(player, password);
            if (errorKey != null) {
                String msg = messages.getMessageNoPrefix(errorKey);
                // Only the too-short message gets the minimum length substituted in, and it
                // defaults to 8 when the config key is unset.
                if (errorKey.equals("security.password-too-short")) {
                    int minLen = plugin.getConfig().getInt("security.password-complexity.min-length", 8);
                    msg = msg.replace("%crafterslogin_min_length%", String.valueOf(minLen));
                }
                player.sendMessage(msg);
                openRegisterSign(player);
                return;
            }

            firstPinCache.put(uuid, password);
            player.sendMessage(messages.getMessage("gui.first-pin-good"));
            // sendSignAndOpen is called directly instead of openRegisterSign, because
            // openRegisterSign would clear the cached first entry.
            activeSignModes.put(uuid, true);
            String[] text = {
                "",
                "^^^^^^^^^^^^^^^",
                "Confirm Password",
                ""
            };
            sendSignAndOpen(player, text);

        } else {
            if (!cachedFirst.equals(password)) {
                // A mismatch discards the first entry, so the player starts over from the
                // beginning.
                firstPinCache.remove(uuid);
                player.sendMessage(messages.getMessage("gui.pin-mismatch"));
                openRegisterSign(player);
                return;
            }

            // The IP is read on the main thread, before the async task, and is reused for both the
            // account and the session.
            String ip = player.getAddress() != null ? player.getAddress().getAddress().getHostAddress() : "unknown";

            Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                try {
                    // Hashes the password with a bcrypt cost factor of 12.
                    String hash = BCrypt.withDefaults().hashToString(12, password.toCharArray());
                    PlayerAccount account = new PlayerAccount();
                    account.setUsername(player.getName());
                    account.setUsernameLower(player.getName().toLowerCase());
                    account.setOfflineUuid(UUIDUtils.generateOfflineUUID(player.getName()));
                    account.setPassword(hash);
                    account.setLastIp(ip);
                    account.setRegistrationIp(ip);
                    account.setLastSeen(System.currentTimeMillis());
                    account.setRegistrationDate(System.currentTimeMillis());

                    // The account must be stored before any session or authentication is granted;
                    // if an SQLException is thrown, the player stays unauthenticated and still in
                    // sign mode.
                    database.createAccount(account);

                    Bukkit.getScheduler().runTask(plugin, () -> {
                        plugin.getSessionManager().createSession(uuid, ip);
                        plugin.setAuthenticated(uuid, true);
                        plugin.getSpawnManager().restoreInventoryAndVisibility(player);

                        // The FIRST_JOIN spawn is preferred, JOIN is the fallback, and with
                        // neither set the player stays in place.
                        if (plugin.getSpawnManager().hasSpawn(SpawnType.FIRST_JOIN)) {
                            plugin.getSpawnManager().teleportToSpawn(player, SpawnType.FIRST_JOIN);
                        } else if (plugin.getSpawnManager().hasSpawn(SpawnType.JOIN)) {
                            plugin.getSpawnManager().teleportToSpawn(player, SpawnType.JOIN);
                        }

                        activeSignModes.remove(uuid);
                        firstPinCache.remove(uuid);
                        player.sendMessage(messages.getMessageNoPrefix("register.success", "player", player.getName()));
                        // PlayerRegisterEvent fires before PlayerLoginSuccessEvent.
                        Bukkit.getPluginManager().callEvent(new PlayerRegisterEvent(player));
                        Bukkit.getPluginManager().callEvent(new PlayerLoginSuccessEvent(player, false));
                    });

                } catch (SQLException e) {
                    Bukkit.getScheduler().runTask(plugin, () -> player.sendMessage(messages.getMessage("admin.error")));
                }
            });
        }
    }
}
