/*
 * Lets unauthenticated players run only commands whose label is on an allow list, and cancels
 * everything else with a configured message. The allow list comes from configuration, with
 * built-in defaults when it is empty. The label is lowercased, and any namespace prefix is removed
 * before the exact comparison.
 */
package dev.zentetix.crafterslogin.listeners;

import com.google.inject.Inject;

import dev.zentetix.crafterslogin.CraftersLogin;

import java.util.Arrays;
import java.util.List;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;

public class PlayerCommandListener implements Listener {

    private final CraftersLogin plugin;

    @Inject
    public PlayerCommandListener(
            CraftersLogin plugin
    ) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlayerCommand(final PlayerCommandPreprocessEvent event) {
        if (!this.plugin.getConfig().getBoolean("restrictions.block-commands", true)) return;
        if (this.plugin.isPlayerAuthenticated(event.getPlayer())) return;

        String message = event.getMessage().toLowerCase();
        // strip the leading slash and take the command label
        String commandWithArgs = message.substring(1);
        // Only the text before the first space is kept. For example, "/CL:Register a b" becomes
        // "cl:register". A bare "/" gives an empty label, which becomes "/" and is cancelled.
        String rawCommand = commandWithArgs.split(" ")[0];

        final String command;

        // strip a namespace prefix like /cl:register
        if (rawCommand.contains(":")) {
            // The limit of 2 splits only at the first colon, so "x:y:z" becomes "/y:z".
            String[] parts = rawCommand.split(":", 2);
            command = "/" + parts[1];
        } else {
            command = "/" + rawCommand;
        }

        // get allowed commands
        List<String> allowedCommands = this.plugin.getConfig().getStringList("restrictions.allowed-commands");
        // A missing or empty configured list falls back to the defaults below.
        if (allowedCommands.isEmpty()) {
            // default commands
            allowedCommands = Arrays.asList(
                    "/register", "/login", "/l", "/reg", "/changepassword",
                    "/unregister",
                    "/premium", "/offline", "/recovery",
                    "/crafterslogin", "/cl",
                    "/2fa"
            );
        }

        // the command label must match an allowed entry exactly (case-insensitive)
        for (String allowed : allowedCommands) {
            // Allowed entries are lowercased, so their case in the config does not matter. The
            // match is exact, so "/loginx" does not pass as "/login".
            if (command.equals(allowed.toLowerCase())) {
                return;
            }
        }

        event.setCancelled(true);
        event.getPlayer().sendMessage(this.plugin.getMessageManager().getMessage("restrictions.not-authenticated-command"));
    }
}
