/*
 * Static facade that other code calls to query and change login state through one plugin instance
 * stored by init. Every method checks that instance first, so before init the queries return false
 * and forceLogin does nothing. Lookups go to the session manager or the database. A SQLException
 * is logged as severe and reported as false rather than thrown.
 */
package dev.zentetix.crafterslogin.api;

import dev.zentetix.crafterslogin.CraftersLogin;
import dev.zentetix.crafterslogin.models.PlayerAccount;

import java.util.Optional;

import org.bukkit.entity.Player;

public class CraftersLoginAPI {
    
    /**
     * Null until init runs; each method checks it before use.
     */
    private static CraftersLogin plugin;

    public static void init(CraftersLogin instance) {
        plugin = instance;
    }

    public static boolean isAuthenticated(Player player) {
        if (plugin == null) return false;
        return plugin.getSessionManager().isAuthenticated(player.getUniqueId());
    }

    public static boolean isRegistered(String playerName) {
        if (plugin == null) return false;
        try {
            return plugin.getDatabase().getAccountByUsername(playerName).isPresent();
        } catch (java.sql.SQLException e) {
            plugin.getLogger().severe("Database error in the API: " + e.getMessage());
            return false;
        }
    }

    public static void forceLogin(Player player) {
        if (plugin == null) return;
        plugin.getSessionManager().createSession(player.getUniqueId(), player.getAddress() != null ? player.getAddress().getAddress().getHostAddress() : "127.0.0.1");
        // Marks the player authenticated before the teleport and event, so listeners already see a
        // logged-in player.
        plugin.setAuthenticated(player.getUniqueId(), true);
        plugin.getSpawnManager().teleportToSpawn(player, dev.zentetix.crafterslogin.models.SpawnType.JOIN);
        // Fired with premium set to false, since this path skips any password or premium check.
        org.bukkit.Bukkit.getPluginManager().callEvent(new dev.zentetix.crafterslogin.api.events.PlayerLoginSuccessEvent(player, false));
    }

    public static boolean changePassword(String playerName, String newPassword) {
        if (plugin == null) return false;
        try {
            Optional<PlayerAccount> accOpt = plugin.getDatabase().getAccountByUsername(playerName);
            if (accOpt.isPresent()) {
                PlayerAccount account = accOpt.get();
                // Falls back to BCRYPT with 10 rounds when the config keys are absent.
                String algorithm = plugin.getConfig().getString("password.algorithm", "BCRYPT");
                int bcryptRounds = plugin.getConfig().getInt("password.bcrypt-rounds", 10);
                account.setPassword(dev.zentetix.crafterslogin.utils.PasswordUtils.hashPassword(newPassword, algorithm, bcryptRounds));
                plugin.getDatabase().updateAccount(account);
                return true;
            }
        } catch (java.sql.SQLException e) {
            plugin.getLogger().severe("Database error in the API: " + e.getMessage());
            return false;
        }
        // An unknown username returns false and writes nothing.
        return false;
    }
}
