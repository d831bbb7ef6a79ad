package dev.zentetix.crafterslogin.utils;

import dev.zentetix.crafterslogin.CraftersLogin;

import java.util.regex.Pattern;

import org.bukkit.entity.Player;

public class PasswordValidator {

    private final CraftersLogin plugin;

    public PasswordValidator(CraftersLogin plugin) {
        this.plugin = plugin;
    }

    /**
     * Validates a password against the server's password complexity rules in config.yml.
     * @param player The player whose name the password is compared to
     * @param password The password to validate
     * @return A message key (e.g. "security.password-too-short") if the
     * password violates a rule, or null if the password is valid.
     */
    public String validatePassword(Player player, String password) {
        // When disabled, every password passes, including an empty one.
        if (!plugin.getConfig().getBoolean("security.password-complexity.enabled", true)) {
            return null;
        }

        // Rules run in a fixed order, and only the first failure is reported. For example, "abc"
        // with the default minimum of 8 returns password-too-short, not needs-number.
        int minLen = plugin.getConfig().getInt("security.password-complexity.min-length", 8);
        if (password.length() < minLen) {
            return "security.password-too-short";
        }

        if (plugin.getConfig().getBoolean("security.password-complexity.require-number", true)) {
            if (!Pattern.compile("[0-9]").matcher(password).find()) {
                return "security.password-needs-number";
            }
        }

        if (plugin.getConfig().getBoolean("security.password-complexity.require-special-char", true)) {
            // Special chars are anything that is not alphanumeric
            if (!Pattern.compile("[^a-zA-Z0-9]").matcher(password).find()) {
                return "security.password-needs-special";
            }
        }

        if (plugin.getConfig().getBoolean("security.password-complexity.prevent-username-as-password", true)) {
            // Only an exact case-insensitive match is rejected. A password that merely contains
            // the name passes.
            if (password.equalsIgnoreCase(player.getName())) {
                return "security.password-matches-username";
            }
        }

        return null; // Password is valid
    }
}
