/*
 * Exposes this login plugin's data to PlaceholderAPI under the "crafterslogin" identifier.
 * PlaceholderAPI calls onRequest with the text after the identifier. Each known key is answered
 * from the database (account totals and the stored premium flag) or from the session manager
 * (whether the player is authenticated).
 */
package dev.zentetix.crafterslogin.placeholders;

import dev.zentetix.crafterslogin.CraftersLogin;
import dev.zentetix.crafterslogin.models.PlayerAccount;

import java.util.Optional;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.jetbrains.annotations.NotNull;

public class CraftersLoginPlaceholderExpansion extends PlaceholderExpansion {
    private final CraftersLogin plugin;

    public CraftersLoginPlaceholderExpansion(CraftersLogin plugin) {
        this.plugin = plugin;
    }

    @Override
    public @NotNull String getIdentifier() {
        return "crafterslogin";
    }

    @Override
    public @NotNull String getAuthor() {
        return String.join(", ", plugin.getDescription().getAuthors());
    }

    @Override
    public @NotNull String getVersion() {
        return plugin.getDescription().getVersion();
    }

    @Override
    public boolean persist() {
        // Returning true keeps the expansion registered when PlaceholderAPI reloads its
        // expansions.
        return true;
    }

    @Override
    public String onRequest(OfflinePlayer player, @NotNull String params) {
        try {
            // Keys are matched in lower case, so a request such as "IS_PREMIUM" still resolves.
            switch (params.toLowerCase()) {
                case "accounts_numbers":
                    return String.valueOf(plugin.getDatabase().getAccountCount());
                case "premium_accounts_register":
                    return String.valueOf(plugin.getDatabase().getPremiumAccountCount());
                case "is_logged_in":
                    // A null player, for example in a context with no player, yields "false"
                    // instead of throwing.
                    return player != null && plugin.getSessionManager().isAuthenticated(player.getUniqueId()) ? "true" : "false";
                case "is_premium":
                    // This inner catch turns any lookup failure into "false", including the
                    // NullPointerException from a null player, so these failures never reach the
                    // outer "0".
                    try {
                        Optional<PlayerAccount> acc = plugin.getDatabase().getAccountByUuid(player.getUniqueId());
                        return acc.isPresent() && acc.get().isPremium() ? "true" : "false";
                    } catch (Exception e) {
                        return "false";
                    }
                default:
                    // Returning null tells PlaceholderAPI that the key is not recognized, so the
                    // placeholder text is left as written.
                    return null;
            }
        } catch (Exception e) {
            // Failures in the count queries or the session check are logged with the key and
            // return "0". A failed is_logged_in therefore shows "0", not "false".
            plugin.getLogger().warning("Placeholder " + params + " failed: " + e.getMessage());
            return "0";
        }
    }
}
